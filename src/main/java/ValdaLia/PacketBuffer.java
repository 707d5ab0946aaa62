/*
 * A growable byte buffer with one cursor, position, shared by reads and writes, plus a separate
 * length. Writes go in at position and advance both position and length; reads advance position
 * and may not pass length. Multi-byte integers go through the codec from createCodec, which
 * subclasses can override. Strings are either zero-terminated or prefixed by a 4-byte length.
 */
package ValdaLia;

//Responsible for low-level packet buffer operations
public class PacketBuffer {
    protected byte[] buffer = ByteArrays.EMPTY; 
    protected int length = 0;
    protected IntegerCodec codec = null;
    protected int position = 0;
    
    PacketBuffer() {
        // The constructor calls createCodec, so a subclass override runs before that subclass's
        // own fields are initialized.
        codec = createCodec();
    }
    
    PacketBuffer(byte[] buffer1, int offset, int length1) {
        this();
        wrap(buffer1, offset, length1);
    }
    
    PacketBuffer(byte[] buffer1) { this(buffer1, 0, buffer1.length); }
    
    //Creates codec used to read/write values to buffer
    protected IntegerCodec createCodec() {
        return new DefaultIntegerCodec();
    }
    
    /**
     * The array is used directly and not copied. length becomes its size, and position is left
     * unchanged.
     */
    public void setBuffer(byte[] newBuffer) {
        buffer = newBuffer;
        length = newBuffer.length;
    }
    
    public void wrap(byte[] newBuffer, int offset, int newLength) {
        if (offset == 0 && newLength == newBuffer.length)
            setBuffer(newBuffer);
        else
            setBuffer(FormatterContext.copyOfRange(newBuffer, offset, newLength));
    }
    
    public byte byteAt(int offset) { return buffer[offset]; }
    
    /**
     * Writes in place at a given offset with no capacity check and no change to position or
     * length. putIntAt works the same way.
     */
    public void putShortAt(int offset, long newValue) {
        codec.encode(newValue, buffer, offset, 2);
    }
    
    public void putIntAt(int offset, long newValue) {
        codec.encode(newValue, buffer, offset, 4);
    }
    
    public byte[] copyRange(int offset, int length1) {
        return FormatterContext.copyOfRange(buffer, offset, length1);
    }
    
    public int getLength() {
        return length;
    } 
    
    public int getPosition() {
        return position;
    }
    
    //Returns the buffer trimmed to its length
    public byte[] toByteArray() {
        byte[] newBuffer;
        // When length fills the whole array, the same array is returned, not a copy.
        if (length == buffer.length)
            newBuffer = buffer;
        else
            newBuffer = FormatterContext.copyOfRange(buffer, 0, length); 
        return newBuffer;
    } 
    
    public byte[] getBuffer() { return buffer; }
    
    protected void ensureCapacity(int requestedCapacity) {
        // Example: with a 10-byte array, position 8 and a request for 4 bytes, the shortfall is 2
        // and the array grows to exactly 12. Only the first position bytes are copied.
        int shortfall = position + requestedCapacity - buffer.length;
        if (shortfall > 0) {
            byte newBuffer[] = new byte[buffer.length + shortfall];
            System.arraycopy(buffer, 0, newBuffer, 0, position);
            buffer = newBuffer;
        }
    }
    
    public void appendBytes(byte[] appendBuffer) {
        appendRange(appendBuffer, 0, appendBuffer.length);
    }
    
    public void appendRange(byte[] appendBuffer, int appendOffset, int appendLength) {
        ensureCapacity(appendLength);
        System.arraycopy(appendBuffer, appendOffset, buffer, position, appendLength);
        position += appendLength;
        length += appendLength;
    }
    
    public void writeString(String s) {
        byte[] b = FormatterContext.toBytes(s);
        int i;
        // The string is cut at its first zero byte, so a terminator inside it cannot split it on
        // read. An empty string writes a single 0.
        for (i = 0; i < b.length && b[i] != '\0'; i++);
        appendRange(b, 0, i);
        writeUint8(0); //null terminator is required even if string length is 0
    }
    
    public void writeBoolean(boolean newBoolean) {
        writeByte((byte) (newBoolean ? 1 : 0)); 
    }
    
    public void writeUint8(int newUint8) {
        writeByte((byte) newUint8); 
    }
    
    public void writeByte(byte newByte) {
        ensureCapacity(1);
        buffer[position++] = newByte;
        length++;
    }
    
    public void writeUint16(int newUint16) {
        writeInteger(newUint16, 2);
    }
    
    public void writeUint32(int newUint32) {
        writeInteger(newUint32, 4); 
    }
    
    public void writeLong(long newLong) {
        writeInteger(newLong, 8); 
    }
    
    private void writeInteger(long newInteger, int size) {
        ensureCapacity(size);
        codec.encode(newInteger, buffer, position, size);
        position += size;
        length += size;
    }

    public void writeLengthPrefixed(byte[] newBuffer) {
        writeLengthPrefixedRange(newBuffer, 0, newBuffer.length); 
    }
    
    public void writeLengthPrefixedRange(byte[] newBuffer, int offset, int length1) {
        // Reserves room for the 4-byte length and the data at once.
        ensureCapacity(length1 + 4);
        writeUint32(length1);
        appendRange(newBuffer, offset, length1); 
    }
    
    protected void ensureReadable(int size) {
        // A negative size, or one beyond the unread bytes, is rejected with "Packet too short."
        if (size < 0 || size > length - position)
            throw new ResponseException(0, "Packet too short.");
    }
    
    public int readInto(byte[] readBuffer, int offset, int length1) {
        // Unlike readBytes, this neither checks nor throws: it copies as many bytes as remain and
        // returns that count.
        int bytesToRead = Math.min(length - position, length1);
        System.arraycopy(buffer, position, readBuffer, offset, bytesToRead);
        position += bytesToRead;
        return bytesToRead;
    }
    
    public byte[] readBytes(int length1) {
        ensureReadable(length1);
        byte buffer1[] = new byte[length1];
        readInto(buffer1, 0, length1);
        return buffer1;
    }
    
    public String readString() {
        int i = 0, offset = position;
        // Scans from position for a zero byte. A string not terminated before length throws, and
        // on success position moves past the terminator.
        for (i = offset; i < length && buffer[i] != '\0'; i++);
        if (i >= length)
            throw new ResponseException(0, "Could not find null terminator for string.");
        String s = FormatterContext.decodeBytes(buffer, offset, i - position);
        position = i + 1;
        return s;
    }
    
    public boolean readBoolean() {
        return readByte() != 0; 
    }
    
    public byte readByte() { 
        ensureReadable(1);
        return buffer[position++]; 
    }
    
    public long readUnsigned(int numberOfBytes) {
        ensureReadable(numberOfBytes);
        long number = codec.decode(buffer, position, numberOfBytes);
        position += numberOfBytes;
        return number;
    }
    
    public short readShort() {
        // Two bytes are decoded unsigned and then narrowed, so 65535 becomes -1.
        return (short) (int) readUnsigned(2);
    }
    
    public int readInt() {
        return (int) readUnsigned(4);
    }
    
    public String readLengthPrefixedString() {
        return FormatterContext.decodeBytes(readLengthPrefixedBytes());
    }
    
    public byte[] readLengthPrefixedBytes() {
        // The prefix comes from readInt, so a prefix whose top bit is set gives a negative length,
        // which ensureReadable rejects.
        int length1 = readInt();
        return readBytes(length1); 
    }
    
    /**
     * Reads a 4-byte bit count, then the bytes that hold that many bits, rounded up: 9 bits take 2
     * bytes.
     */
    public byte readBitset()[] {
        int bitCount = readInt();
        int byteCount = (bitCount + 7) / 8;
        return readBytes(byteCount);
    }
    
}
