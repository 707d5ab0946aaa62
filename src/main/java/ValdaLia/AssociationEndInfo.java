/*
 * Holds three string fields of one association end, each empty by default.
 */
package ValdaLia;

class AssociationEndInfo {
  String multiplicity = "";
  String role = "";
  String type = "";
}
