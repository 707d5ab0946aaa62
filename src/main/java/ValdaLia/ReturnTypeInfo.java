/*
 * Three string fields for an entity set, its path and its type, each starting empty.
 */
package ValdaLia;

class ReturnTypeInfo {
  String entitySet = "";
  String entitySetPath = "";
  String type = "";
}
