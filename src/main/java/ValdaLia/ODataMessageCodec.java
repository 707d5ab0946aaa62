package ValdaLia;

/**
 * Codec for message type 48.
 */
class ODataMessageCodec extends MessageCodec {
    HeaderCodec headerCodec = new HeaderCodec();
    BodyCodec bodyCodec = new BodyCodec();

    public ODataMessageCodec() {
        messageType = 48;
    }

    @Override
    public void encode(Packet message) throws PacketException {
        //header and body are written to a separate packet whose content is then copied into the message
        Packet buffer = new Packet();
        // Header precedes body; decode reads them in the same order after readHeader.
        headerCodec.encode(buffer);
        bodyCodec.encode(buffer);
        buffer.setMessageType(messageType);
        message.setContent(buffer.getData(), buffer.getOffset(), buffer.getLength(), buffer.getMessageType());
    }

    @Override
    public void decode(Packet message) throws PacketException {
        Packet inBuffer = message.openMessage();
        readHeader(inBuffer);
        headerCodec.decode(inBuffer);
        bodyCodec.decode(inBuffer);
        inBuffer.closeMessage();        
    }
}
