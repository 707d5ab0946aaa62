/*
 * Treats the inherited three strings as name, value and filename, exposing the first two under
 * those names, and keeps a byte array alongside them.
 */
package ValdaLia;

public class NamedBlob extends NameTriple {
  
  protected byte[] data;

  public NamedBlob() {
    this("", "", "");
  }

  public NamedBlob(String name) {
    this(name, "", "");
  }

  public NamedBlob(String name, String value, String filename) {
    super(name, value, filename);
  }

  public String getName() {
    return getFirst();
  }

  public void setName(String value) {
    setFirst(value);
  }

  public String getValue() {
    return getSecond();
  }

  public void setValue(String value) {
    setSecond(value);
  }

  public byte[] getData() {
    return this.data;
  }

  public void setData(byte[] value) {
    // Stores whatever FormatterContext.copy returns for the given array.
    this.data = FormatterContext.copy(value);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
