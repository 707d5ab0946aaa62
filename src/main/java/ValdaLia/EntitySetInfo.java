package ValdaLia;

import java.util.Hashtable;

class EntitySetInfo {
  String name = "";
  String entityType = "";
  boolean isSingleton;
  Hashtable navigationBindings = new Hashtable();
}
