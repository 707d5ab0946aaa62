/*
 * Sets the inherited typeTag to 0x81 and adds nothing else.
 */
package ValdaLia;

class BodyCodec extends SerializerBase {
  public BodyCodec() {
    typeTag = 0x81;
  }
}
