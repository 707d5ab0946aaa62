package ValdaLia;

import java.util.Vector;

class ComplexTypeInfo {
  String name = "";
  String baseType = "";
  String namespace = "";
  Vector properties = new Vector();
}
