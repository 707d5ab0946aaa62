/*
 * Holds one shared, static, zero-length byte array constant.
 */
package ValdaLia;

class ByteArrays {
  static final byte[] EMPTY = new byte[0];
}
