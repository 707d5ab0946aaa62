package ValdaLia;

import java.util.Arrays;

/** Collects encoded elements; wrap turns what was written into the content of one element. */
class Asn1Writer {
  private byte[] data = new byte[0];

  public void write(byte[] bytes) {
    int size = data.length;
    data = Arrays.copyOf(data, size + bytes.length);
    System.arraycopy(bytes, 0, data, size, bytes.length);
  }

  public void wrap(int tag) {
    data = Asn1Element.tlv(tag, data);
  }

  public byte[] toByteArray() {
    return data;
  }
}
