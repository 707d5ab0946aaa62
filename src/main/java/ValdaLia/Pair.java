/*
 * Holds two objects set at construction, readable by subclasses and the package.
 */
package ValdaLia;

public class Pair {
  protected final Object first;
  protected final Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
