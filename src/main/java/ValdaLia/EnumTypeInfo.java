package ValdaLia;

import java.util.Hashtable;

class EnumTypeInfo {
  String name = "";
  String namespace = "";
  String underlyingType = "";
  boolean isFlags;
  Hashtable members = new Hashtable();
}
