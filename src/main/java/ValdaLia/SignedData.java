/*
 * Holds a SignedData's certificates in a Vector that adds count and item accessors.
 */
package ValdaLia;

import java.util.Vector;

/** The certificates of a PKCS#7 SignedData. */
class SignedData {
  final Certificates certificates = new Certificates();

  static class Certificates extends Vector<Object> {
    public int count() {
      return size();
    }

    public Object item(int index) {
      return get(index);
    }
  }
}
