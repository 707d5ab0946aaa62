/*
 * Holds one navigation property's metadata as strings, each empty by default.
 */
package ValdaLia;

class NavigationPropertyInfo {
  String name = "";
  String relationship = "";
  String toRole = "";
  String fromRole = "";
  String type = "";
  String nullable = "";
  String partner = "";
  boolean containsTarget;
}
