/*
 * A SerializerBase whose only change is its type tag, 0x80.
 */
package ValdaLia;

class HeaderCodec extends SerializerBase {
  public HeaderCodec() {
    typeTag = 0x80;
  }
}
