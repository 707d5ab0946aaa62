/*
 * Writes a page, row and footer codec into one nested stream, stamps it with the tag set in the
 * constructor (0x30) and appends it to the outer stream. Reading takes the nested block, consumes
 * its prefix and then the three parts in the same order, since each codec continues where the
 * previous one stopped.
 */
package ValdaLia;

class ChainedSerializer extends SerializerBase
{
    PageCodec pageCodec = new PageCodec();
    RowCodec rowCodec = new RowCodec();
    FooterCodec footerCodec = new FooterCodec();

    public ChainedSerializer()
    {
        // Tag that writeTo stamps on the nested block after the three parts are in it.
        typeTag = 0x30;
    }

    @Override
    public void writeTo(SerializationStream bs) throws ResponseException
    {
        SerializationStream nested = new SerializationStream();

        // Serialize each part into a nested stream.
        pageCodec.writeTo(nested);
        rowCodec.writeTo(nested);
        footerCodec.writeTo(nested);

        nested.writeTag(typeTag);
        bs.append(nested.getBuffer(), nested.getOffset(),
            nested.getLength(), nested.getPosition());
    }

    @Override
    public void readFrom(SerializationStream bs) throws ResponseException
    {
        SerializationStream nested = bs.readNested();
        readPrefix(nested);

        // Deserialize each part from the nested stream.
        pageCodec.readFrom(nested);
        rowCodec.readFrom(nested);
        footerCodec.readFrom(nested);

        nested.finish();
    }
}
