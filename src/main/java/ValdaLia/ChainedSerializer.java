package ValdaLia;

class ChainedSerializer extends SerializerBase
{
    PageCodec pageCodec = new PageCodec();
    RowCodec rowCodec = new RowCodec();
    FooterCodec footerCodec = new FooterCodec();

    public ChainedSerializer()
    {
        typeTag = 0x30;
    }

    @Override
    public void writeTo(SerializationStream bs) throws ResponseException
    {
        // Page, row and footer go into one nested stream and must be read back in this same order.
        SerializationStream mSBS1 = new SerializationStream();

        // Serialize each part into a nested stream.
        pageCodec.writeTo(mSBS1);
        rowCodec.writeTo(mSBS1);
        footerCodec.writeTo(mSBS1);

        mSBS1.writeTag(typeTag);
        bs.append(mSBS1.getBuffer(), mSBS1.getOffset(),
            mSBS1.getLength(), mSBS1.getPosition());
    }

    @Override
    public void readFrom(SerializationStream bs) throws ResponseException
    {
        // Reads the nested stream that writeTo appends; finish runs only after all three parts.
        SerializationStream mSBS1 = bs.readNested();
        readPrefix(mSBS1);

        // Deserialize each part from the nested stream.
        pageCodec.readFrom(mSBS1);
        rowCodec.readFrom(mSBS1);
        footerCodec.readFrom(mSBS1);

        mSBS1.finish();
    }
}
