/*
 * Holds three strings, with missing ones defaulting to the empty string. The setters store values
 * as given, and clone makes a field-by-field copy through Object.clone that shares the same String
 * references.
 */
package ValdaLia;

public class NameTriple implements Cloneable {
  private String first;
  private String second;
  private String third;

  public NameTriple() {
    this("", "", "");
  }

  public NameTriple(String first, String second) {
    this(first, second, "");
  }
  
  public NameTriple(String first, String second, String third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public String getFirst() {
    return first;
  }

  public String getSecond() {
    return second;
  }

  public String getThird() {
    return third;
  }

  /**
   * No check is made here although ResponseException is declared; null is stored as is.
   */
  public void setFirst(String first) throws ResponseException {
    this.first = first;
  }

  public void setSecond(String second) throws ResponseException {
    this.second = second;
  }

  public void setThird(String third) throws ResponseException {
    this.third = third;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
