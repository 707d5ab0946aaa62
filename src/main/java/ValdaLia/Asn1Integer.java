/*
 * Keeps an int in step with the element's content. encode first writes the value's minimal
 * two's-complement bytes as content, and a completed decode reads the content back into the value.
 */
package ValdaLia;

import java.math.BigInteger;

/** DER INTEGER. */
class Asn1Integer extends Asn1Element {
  int value;

  public Asn1Integer() {
    tag = 2;
  }

  @Override
  public void encode(Asn1Writer writer) {
    content = BigInteger.valueOf(value).toByteArray();
    super.encode(writer);
  }

  @Override
  protected int decodeContent(byte[] buffer, int index) {
    int next = super.decodeContent(buffer, index);
    if (complete) {
      value = new BigInteger(content).intValue();
    }
    return next;
  }
}
