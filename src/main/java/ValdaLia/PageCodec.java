/*
 * A serializer whose constructor only sets its type tag to 0x80.
 */
package ValdaLia;

class PageCodec extends SerializerBase {
  public PageCodec() {
    typeTag = 0x80;
  }
}
