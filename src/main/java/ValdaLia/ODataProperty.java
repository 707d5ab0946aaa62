package ValdaLia;

import java.util.Hashtable;

/**
 * A property value to send, with its OData type. A complex value keeps its members in
 * subProperties, by name.
 */
public class ODataProperty {
  public String name = "";
  public String value = "";
  public String dataType = "";
  public String internalName = "";
  public String systemType = "";
  public String schemaNamespace = "";
  public boolean isCollection;
  public boolean isKey;
  public boolean isRaw;
  public Hashtable subProperties = new Hashtable();

  public void copyTo(ODataProperty target) {
    target.name = name;
    target.value = value;
    target.dataType = dataType;
    target.internalName = internalName;
    target.systemType = systemType;
    target.isKey = isKey;
    target.isRaw = isRaw;
    target.subProperties = new Hashtable(subProperties);
  }
}
