/*
 * Lists the service's entity sets and singletons. Items returned by odataListEntities are buffered
 * in the items vector through fireItem, and after the call each item whose kind is EntitySet or
 * Singleton is pushed with its name, href and kind. Items of any other kind are dropped.
 */
package belvomex.odataadoops;

import java.util.Vector;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBOperation;

public class ListEntities extends Core implements RSBCallback, RSBOperation {
  /**
   * Holds the raw items rather than their rows, so their attributes can be read with getAttr after
   * the call returns.
   */
  Vector items = new Vector();
  
  public void exec(RSBContext context) throws RSBException {
    commonSetup(context);
    context.call("odataListEntities", requestItem, this);

    for (int i=0; i<items.size(); i++) {
      RSBItem item = (RSBItem)items.elementAt(i);

      String kind = item.getAttr("kind");
      // The three outputs are set and pushed once for each accepted item, so the caller gets one
      // row per entity set or singleton.
      if (kind.equals("EntitySet") || kind.equals("Singleton")) {
        context.setOutput("name", item.getAttr("name"));
        context.setOutput("href", item.getAttr("href"));
        context.setOutput("kind", item.getAttr("kind"));
        context.pushItem();
      }
    }
  }

  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                     desc='Lists the entities in OData.'>");
    sb.append("<input name='*'               desc='There may be several inputs.' />");
    sb.append("<output name='name'     desc='The name of the item.' />");
    sb.append("<output name='href'     desc='The URL to the item.' />");
    sb.append("<output name='kind'     desc='The kind of item.' />");
    sb.append("</rsb:info>");

    return sb.toString();
  }

  public void fireItem(RSBItem _item) throws RSBException {
    items.add(_item);
  }

}
