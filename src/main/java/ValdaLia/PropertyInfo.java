/*
 * Holds one property's metadata as strings, empty by default, plus a collection flag.
 */
package ValdaLia;

class PropertyInfo {
  String name = "";
  String type = "";
  String nullable = "";
  String unicode = "";
  String maxLength = "";
  String required = "";
  boolean isCollection;
}
