package ValdaLia;

import java.util.Arrays;

/**
 * One BER/DER element, decoded incrementally: the caller keeps one growing buffer and calls decode
 * again with the index it returned until complete is set. Without an override the content is kept
 * as raw bytes.
 */
class Asn1Element {
  int tag;
  boolean complete = false;
  boolean indefinite = false;
  int length = 0;
  int headerLength = 0;
  byte[] content = new byte[0];
  private boolean headerRead = false;
  private boolean present = true;
  private boolean topLevel = true;
  private int contentStart;

  public void encode(Asn1Writer writer) {
    writer.write(tlv(tag, content));
  }

  /** Returns the index of the first byte not consumed; the index given when nothing was. */
  public int decode(byte[] buffer, int index) {
    if (complete) {
      return index;
    }
    if (!headerRead) {
      int next = readHeader(buffer, index);
      if (next == index) {
        return index;
      }
      index = contentStart = next;
      complete = !indefinite && length == 0;
    }
    int next = complete ? index : decodeContent(buffer, index);
    if (complete && indefinite) {
      length = next - contentStart;
    }
    return next;
  }

  protected int decodeContent(byte[] buffer, int index) {
    if (buffer.length - index < length) {
      return index;
    }
    content = Arrays.copyOfRange(buffer, index, index + length);
    complete = true;
    return index + length;
  }

  /** Reads tag and length octets, all or nothing; returns the index after them. */
  int readHeader(byte[] buffer, int index) {
    if (buffer.length - index < 2) {
      return index;
    }
    int first = buffer[index + 1] & 0xFF;
    int pos = index + 2;
    int value = first;
    if (first > 0x80) {
      if (buffer.length - pos < first - 0x80) {
        return index;
      }
      value = 0;
      for (int i = 0; i < first - 0x80; i++) {
        value = (value << 8) | (buffer[pos++] & 0xFF);
      }
    }
    tag = buffer[index] & 0xFF;
    indefinite = first == 0x80;
    length = indefinite ? 0 : value;
    headerLength = pos - index;
    headerRead = true;
    return pos;
  }

  /** For a definite length the content is done; an indefinite one also needs the two zero bytes. */
  int finishDecode(byte[] buffer, int index) {
    if (!indefinite) {
      complete = true;
    } else if (buffer.length > index + 1 && buffer[index] == 0 && buffer[index + 1] == 0) {
      complete = true;
      index += 2;
    }
    return index;
  }

  int peekTag(byte[] buffer, int index) {
    return buffer[index] & 0xFF;
  }

  int byteAt(byte[] buffer, int index) {
    return buffer[index] & 0xFF;
  }

  /** Called once the element is complete inside its parent. */
  void finish() {
  }

  void setTopLevel(boolean topLevel) {
    this.topLevel = topLevel;
  }

  void setTag(int tag) {
    this.tag = tag;
  }

  boolean isPresent() {
    return present;
  }

  void setPresent(boolean present) {
    this.present = present;
  }

  /** Tag, DER length and content. */
  static byte[] tlv(int tag, byte[] content) {
    int n = content.length;
    int size = 0;
    for (int v = n; n >= 0x80 && v != 0; v >>>= 8) {
      size++;
    }
    byte[] result = new byte[2 + size + n];
    result[0] = (byte) tag;
    result[1] = (byte) (size == 0 ? n : 0x80 | size);
    for (int i = 0; i < size; i++) {
      result[2 + i] = (byte) (n >>> (8 * (size - 1 - i)));
    }
    System.arraycopy(content, 0, result, 2 + size, n);
    return result;
  }
}
