/*
 * Runs an OAuth operation named by the operationname input after checking the request settings,
 * then turns its result rows into outputs. Validation requires an access token URL, a client id
 * and a client secret, plus a request token URL when the version is exactly 1.0. A non-empty
 * authmode is normalized to Web or App. Each row collected by fireItem becomes one pushed output
 * item, whose values are its "oauth:" and "param:" attributes with the prefix removed.
 */
package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.ODataException;
import ValdaLia.ItemAdapter;
import ValdaLia.DataRow;

import java.util.Vector;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBOperation;

public class ExecuteOAuth extends Core implements RSBCallback,RSBOperation
{
  public void exec(RSBContext context) throws RSBException
  {
    //Common set up prep work
    commonSetup(context);
    
    // A missing or empty version skips the request token check entirely. Only the exact string
    // "1.0" triggers it.
    String version = requestItem.getAttr("version");
    if (!FormatterContext.isNullOrEmpty(version))
    {
      if (version.equals("1.0") && FormatterContext.isNullOrEmpty(requestItem.getAttr("request_token_url")))
      {
        throw new ODataException("The OAuthRequestTokenURL must be specified when using OAuth version 1.0.");
      }
    }
    
    // Access Token URL is always required.
    if (FormatterContext.isNullOrEmpty(requestItem.getAttr("access_token_url")))
    {
      throw new ODataException("The OAuthAccessTokenURL must be specified.");
    }
    
    if (FormatterContext.isNullOrEmpty(requestItem.getAttr("client_id")) || FormatterContext.isNullOrEmpty(requestItem.getAttr("client_secret")))
    {
      throw new ODataException("The OAuthClientId and OAuthClientSecret values must be specified.");
    }

    if (!FormatterContext.isNullOrEmpty(requestItem.getAttr("authmode")))
    {
      // Any authmode other than web is treated as App.
      if (requestItem.getAttr("authmode").toLowerCase().equals("web"))
        requestItem.setAttr("authmode", "Web");
      else
        requestItem.setAttr("authmode", "App");
    }
    
    this.results.clear();
    // The operation name comes from the inputs, not the request item. Its rows are collected by
    // fireItem and emitted by the pushResults override below.
    context.call(this.context.getInput("operationname"), requestItem, this);
    
    this.pushResults();
  }
  
  @Override
  public void pushResults() throws RSBException
  {
    // For each row, the "oauth:" and then the "param:" attributes are copied to outputs under
    // their unprefixed names, e.g. "oauth:access_token" becomes "access_token". pushItem then
    // emits one item per row. A name present in both groups is set twice, and the "param:" value
    // is written last.
    for (int i = 0; i < this.results.size(); i++)
    {
      DataRow dr = (DataRow)this.results.get(i);
  
      Vector params = dr.getNames("oauth:*");
      
      for (int m = 0; m < params.size(); m++)
      {
        String curParam = (String)params.elementAt(m);
  
        if (curParam.startsWith("oauth:"))
        {
          String outName = FormatterContext.replace(curParam, "oauth:", "");
          this.context.setOutput(outName, dr.getValue(curParam, 1));
        }
      }
  
      Vector params2 = dr.getNames("param:*");
      
      for (int m = 0; m < params2.size(); m++)
      {
        String curParam = (String)params2.elementAt(m);
  
        if (curParam.startsWith("param:"))
        {
          String outName = FormatterContext.replace(curParam, "param:", "");
          this.context.setOutput(outName, dr.getValue(curParam, 1));
        }
      }
  
      this.context.pushItem();
    }
  }

  public String info()
  {
    StringBuffer sbXML = new StringBuffer();
    
    sbXML.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
    sbXML.append("<input name='operationname'   desc='The name of the operation being executed.' required='true' />");
    sbXML.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    sbXML.append("<output name='id'             desc='Id of the returned entity.' />");
    sbXML.append("<output name='*'              desc='Entities may be returned with many values.' />");
    sbXML.append("</rsb:info>");
    
    return(sbXML.toString());
  }

  /**
   * Adds each row delivered by the called operation to results, which exec clears before the call.
   */
  public void fireItem(RSBItem item) throws RSBException
  {
    DataRow row = ((ItemAdapter)item).getRow();
    this.results.add(row);
  }
}
