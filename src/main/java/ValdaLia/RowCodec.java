/*
 * A SerializerBase whose elements carry type tag 0x81, with content kept as raw bytes.
 */
package ValdaLia;

class RowCodec extends SerializerBase {
  public RowCodec() {
    typeTag = 0x81;
  }
}
