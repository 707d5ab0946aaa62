package ValdaLia;

/** Big-endian (network order). */
class DefaultIntegerCodec implements IntegerCodec {
  public void encode(long value, byte[] buffer, int offset, int size) {
    for (int i = size - 1; i >= 0; i--) {
      buffer[offset + i] = (byte) value;
      value >>>= 8;
    }
  }

  public long decode(byte[] buffer, int offset, int size) {
    long value = 0;
    for (int i = 0; i < size; i++)
      value = (value << 8) | (buffer[offset + i] & 0xFF);
    return value;
  }
}
