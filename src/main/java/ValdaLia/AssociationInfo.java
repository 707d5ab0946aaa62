/*
 * Holds a name, empty by default, and an untyped Vector of ends.
 */
package ValdaLia;

import java.util.Vector;

class AssociationInfo {
  String name = "";
  Vector ends = new Vector();
}
