/*
 * Calls the backend operation named by the operationname input, with an id derived from the
 * request, and collects its result rows through fireItem. For operations whose name contains
 * "Association" (case-sensitive), each row is copied wholesale into the output item. All other
 * operations go through the inherited pushResults.
 */
package belvomex.odataadoops;

import ValdaLia.ItemAdapter;
import ValdaLia.DataRow;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;
import belvomex.odata.RSBOperation;

public class ExecuteOperation extends Core implements RSBCallback,RSBOperation
{
  public void exec(RSBContext context) throws RSBException
  {
    //Common set up prep work
    commonSetup(context);
    
    String operationName = this.context.getInput("operationname");
    // The id is computed by getIdUrl from the request attributes before the call, so the operation
    // receives it.
    requestItem.setAttr("id", getIdUrl(false, requestItem));

    this.results.clear();
    context.call(operationName, requestItem, this);
    
    if (operationName.contains("Association"))
    {
      this.pushAssociationResults();
    }
    else
      this.pushResults();
  }
  
  public void pushAssociationResults() throws RSBException
  {
    RSBLanguageService langServ = (RSBLanguageService)this.context.getService("language.service");
    RSBItem connection = langServ.getItem("_connection");
    
    for (int i = 0; i < this.results.size(); i++)
    {
      DataRow dr = (DataRow)this.results.get(i);
  
      // Each row's names and values replace those of the current output item, which is then
      // pushed. This produces one output item per result row with every attribute unchanged.
      DataRow outRow = ((ItemAdapter)this.context.getOutputItem()).getRow();
      
      outRow.setNames(dr.getNames());
      outRow.setValues(dr.getValues());
      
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
