/*
 * Plain record of one function parameter: strings start empty and nullable starts true.
 */
package ValdaLia;

class FunctionParameterInfo {
  String mode = "";
  String name = "";
  int maxLength;
  int precision;
  int scale;
  int srid;
  boolean nullable = true;
}
