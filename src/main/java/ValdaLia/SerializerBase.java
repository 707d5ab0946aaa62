package ValdaLia;

/** Writes and reads one element of type typeTag; without an override its content is raw bytes. */
class SerializerBase {
  int typeTag;
  byte[] content = new byte[0];

  public void writeTo(SerializationStream bs) throws ResponseException {
    byte[] element = Asn1Element.tlv(typeTag, content);
    bs.append(element, 0, element.length, 0);
  }

  public void readFrom(SerializationStream bs) throws ResponseException {
    SerializationStream nested = bs.readNested();
    readPrefix(nested);
    content = nested.getBuffer();
  }

  void readPrefix(SerializationStream bs) {
    if (bs.tag != typeTag) {
      throw new ResponseException(0, "Unexpected element type " + bs.tag + ", expected " + typeTag + ".");
    }
  }
}
