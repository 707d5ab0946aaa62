/*
 * Encodes and decodes a two-part message, a header followed by a body, under type tag 48. writeTo
 * builds both parts in a fresh stream, calls writeTag once the body is in place, then appends that
 * stream to the outer message. readFrom reads a nested stream, calls readPrefix, reads header then
 * body in the same order, and finishes the nested stream.
 */
package ValdaLia;

class ODataMessageCodec extends SerializerBase {
    HeaderCodec headerCodec = new HeaderCodec();
    BodyCodec bodyCodec = new BodyCodec();

    public ODataMessageCodec() {
        typeTag = 48;
    }

    @Override
    public void writeTo(SerializationStream message) throws ResponseException {
        //header and body are written to a separate packet whose content is then copied into the message
        SerializationStream buffer = new SerializationStream();
        headerCodec.writeTo(buffer);
        bodyCodec.writeTo(buffer);
        buffer.writeTag(typeTag);
        message.append(buffer.getBuffer(), buffer.getOffset(), buffer.getLength(), buffer.getPosition());
    }

    @Override
    public void readFrom(SerializationStream message) throws ResponseException {
        // The reads mirror writeTo: the prefix is checked first, then the header and the body, so
        // any change to the write order must be matched here.
        SerializationStream inBuffer = message.readNested();
        readPrefix(inBuffer);
        headerCodec.readFrom(inBuffer);
        bodyCodec.readFrom(inBuffer);
        inBuffer.finish();        
    }
}
