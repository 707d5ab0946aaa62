package ValdaLia;

import java.util.Arrays;

/**
 * Bytes written by appending and read element by element. The position is the read cursor:
 * readNested moves it past one element, and append copies a window from its cursor on.
 */
class SerializationStream {
  private byte[] buffer = new byte[0];
  private int position = 0;
  int tag;

  public void append(byte[] data, int offset, int length, int position) {
    int size = buffer.length;
    buffer = Arrays.copyOf(buffer, size + offset + length - position);
    System.arraycopy(data, position, buffer, size, offset + length - position);
  }

  /** Makes what was written the content of one element with this tag. */
  public void writeTag(int tag) {
    this.tag = tag;
    buffer = Asn1Element.tlv(tag, buffer);
    position = 0;
  }

  /** Reads the element at the cursor and returns its content as a stream of its own. */
  public SerializationStream readNested() {
    Asn1Element header = new Asn1Element();
    int start = header.readHeader(buffer, position);
    if (start == position || buffer.length - start < header.length) {
      throw new ResponseException(0, "Packet too short.");
    }
    SerializationStream nested = new SerializationStream();
    nested.tag = header.tag;
    nested.append(buffer, 0, start + header.length, start);
    position = start + header.length;
    return nested;
  }

  /** Fails unless everything was read. */
  public void finish() {
    if (position != buffer.length) {
      throw new ResponseException(0, "Unexpected data after the element.");
    }
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public int getOffset() {
    return 0;
  }

  public int getLength() {
    return buffer.length;
  }

  public int getPosition() {
    return position;
  }
}
