package ValdaLia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The attributes of a query item, by name (ignoring case); an absent one reads as "".
 */
public class AttributeStore {
  private final List<String> names = new ArrayList<String>();
  private final Hashtable<String, String> values = new Hashtable<String, String>();

  public List<String> listAttrs() {
    return new ArrayList<String>(names);
  }

  public String getAttr(String name, AttrContext context) {
    String value = values.get(name.toLowerCase());
    return value == null ? "" : value;
  }
}
