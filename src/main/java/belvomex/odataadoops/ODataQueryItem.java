/*
 * Query item whose attribute listing and attribute lookup both read the same per-instance
 * AttributeStore, and which passes the AttrContext through to the store unchanged.
 */
package belvomex.odataadoops;

import ValdaLia.AttrContext;
import ValdaLia.AttributeStore;
import ValdaLia.BaseQueryItem;

import java.util.List;

import belvomex.odata.RSBException;

/**
 * Query item that delegates attribute access to its own attribute store.
 */
public class ODataQueryItem extends BaseQueryItem {
  private AttributeStore attributes = new AttributeStore();

  @Override
  public List<String> listAttrs() {
    return attributes.listAttrs();
  }
  
  @Override
  public String getAttr(String name, AttrContext context) throws RSBException {
    return attributes.getAttr(name, context);
  }
}
