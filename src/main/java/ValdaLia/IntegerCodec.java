package ValdaLia;

/** Writes and reads unsigned integers of a given byte size. */
interface IntegerCodec {
  void encode(long value, byte[] buffer, int offset, int size);

  long decode(byte[] buffer, int offset, int size);
}
