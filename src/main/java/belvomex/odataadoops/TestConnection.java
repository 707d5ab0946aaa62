/*
 * Checks a connection by running the operation named in the operationname input and inspecting the
 * rows it returns. An empty response raises a 500 RSBException. Each row is then checked by
 * checkResults against the attribute prefix passed in the prefix input.
 */
package belvomex.odataadoops;

import ValdaLia.ItemAdapter;
import ValdaLia.DataRow;

import java.util.Vector;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBOperation;

public class TestConnection extends Core implements RSBCallback, RSBOperation {
  public void exec(RSBContext context) throws RSBException {
    commonSetup(context);
    context.call(context.getInput("operationname"), requestItem, this);

    if (results.size() == 0)
      throw new RSBException("500", "Response from the server could not be understood.");
    
    checkResults(context);
  }
  
  public void checkResults(RSBContext context) throws RSBException {
    for (int i=0; i<results.size(); i++) {
      DataRow row = (DataRow)results.get(i);
      // A row with no attributes under the prefix passes, while a row that has some but lacks
      // prefix:href fails; e.g. with prefix "ds", a row holding ds:name but no ds:href raises the
      // error.
      Vector vec = row.getNames(context.getInput("prefix") + ":*");
      for (int j=0; j<vec.size(); j++) {
        if (!vec.contains(context.getInput("prefix") + ":href"))
          throw new RSBException("500", "The server did not return any tables.");
      }
    }
  }
  
  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                     desc='Test the connection to see if we can communicate with QuickBooks.'>");
    sb.append("<input name='*'               desc='All inputs are available.' />");
    sb.append("<output name='success'        desc='Whether the test was successful or not.' />");
    sb.append("</rsb:info>");

    return sb.toString();
  }

  public void fireItem(RSBItem _item) throws RSBException {
    DataRow row = ((ItemAdapter)_item).getRow();
    results.add(row);
  }
}
