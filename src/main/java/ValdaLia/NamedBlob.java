package ValdaLia;

public class NamedBlob extends StringTriple {
  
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
    return getThird();
  }

  public void setValue(String value) {
    setThird(value);
  }

  public byte[] getData() {
    return this.data;
  }

  public void setData(byte[] value) {
    this.data = ByteUtils.copy(value);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
