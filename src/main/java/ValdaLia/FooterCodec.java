package ValdaLia;

class FooterCodec extends SerializerBase {
  public FooterCodec() {
    typeTag = 0x82;
  }
}
