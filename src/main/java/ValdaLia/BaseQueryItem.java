package ValdaLia;

import java.util.List;

import belvomex.odata.RSBException;

/**
 * A query item: the names of its attributes and their values.
 */
public abstract class BaseQueryItem {
  public abstract List<String> listAttrs();

  public abstract String getAttr(String name, AttrContext context) throws RSBException;
}
