/*
 * Plain record of one function import: strings start empty, parameters start as an empty Vector,
 * side effects default on.
 */
package ValdaLia;

import java.util.Vector;

class FunctionImportInfo {
  String name = "";
  String returnType = "";
  String entitySet = "";
  String entitySetPath = "";
  String httpMethod = "";
  boolean isBindable;
  boolean isComposable;
  boolean isSideEffecting = true;
  Vector parameters = new Vector();
}
