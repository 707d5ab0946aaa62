package ValdaLia;

import java.util.Vector;

class EntityTypeInfo {
  String name = "";
  String namespace = "";
  Vector keys = new Vector();
  Vector properties = new Vector();
  Vector navigationProperties = new Vector();
}
