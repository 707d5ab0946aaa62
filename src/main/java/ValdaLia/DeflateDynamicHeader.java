/*
 * Decodes the header of a deflate dynamic-Huffman block from a BitReader in steps that can stop
 * when bits run out and resume on the next call. readHeader keeps its position in state and falls
 * through its cases. It reads the literal, distance and code-length counts, then the 3-bit lengths
 * of the code-length alphabet in the order given by buildCodeLengthOrder, and builds
 * codeLengthTree from them. It then hands off to readCodeLengths to decode the combined literal
 * and distance lengths. getLiteralTree and getDistanceTree build trees from the two arrays that
 * readHeader fills only when it finishes.
 */
package ValdaLia;

public class DeflateDynamicHeader {
    /**
     * Order in which code-length code lengths appear in the stream; it is static, and each
     * constructor replaces it with a fresh array holding the same values.
     */
    private static int[] codeLengthOrder = new int[19];

    private int literalCount;
    private int distanceCount;
    private byte[] literalLengths;
    private byte[] distanceLengths;
    private byte[] codeLengths;
    private byte[] codeLengthLengths;
    private HuffmanTree codeLengthTree;

    /**
     * index, currentSymbol, state, repeatState and codeLengthCount persist between calls, so a
     * header split across input chunks resumes where it stopped.
     */
    int index;
    int currentSymbol;
    byte lastLength = 0;
    int state;
    int repeatState;
    int codeLengthCount;

    /**
     * Entry i names which of the 19 code-length symbols the i-th 3-bit value belongs to; for
     * example, the first three values read set the lengths of symbols 16, 17 and 18.
     */
    public int[] buildCodeLengthOrder() {
        int[] retval = new int[19];
        retval[0] = 16;
        retval[1] = 17;
        retval[2] = 18;
        retval[3] = 0;
        retval[4] = 8;
        retval[5] = 7;
        retval[6] = 9;
        retval[7] = 6;
        retval[8] = 10;
        retval[9] = 5;
        retval[10] = 11;
        retval[11] = 4;
        retval[12] = 12;
        retval[13] = 3;
        retval[14] = 13;
        retval[15] = 2;
        retval[16] = 14;
        retval[17] = 1;
        retval[18] = 15;

        return retval;
    }

    public DeflateDynamicHeader() {
        codeLengthOrder = buildCodeLengthOrder();

        this.state = 0;
    }

    /*
     * Valid values for state in readHeader are:
     *
     * 0: Read literalCount 1: Read distanceCount 2: Read codeLengthCount 3:
     * Compute code length codes 4: Get codeLengths through codeLengthHuffman
     *
     * Each state attempts to read data from input and ends as soon as insufficient
     * data is available.
     *
     * readCodeLengths returns TRUE when all code lengths are read.
     */
    boolean readCodeLengths(BitReader input, byte[] codeLengths, HuffmanTree codeLengthHuffman) throws ArrayIndexOutOfBoundsException {
        int count,
                idx;

        // repeatState 6 means a fresh symbol must be decoded; 7 means currentSymbol is decoded but
        // its extra bits are not yet read, so a retry after a short read skips the Huffman decode
        // and only rereads the extra bits.
        while (this.index < codeLengths.length) {
            if (repeatState == 6) {
                // A result of -1 means too few bits; nothing has been written to codeLengths, and
                // false tells the caller to retry with more input.
                this.currentSymbol = codeLengthHuffman.decode(input);
                if (this.currentSymbol == -1) {
                    return false;
                }
                repeatState = 7;
            }
            switch (this.currentSymbol) {
                case 16:
                    // Repeat the last symbol 3-6 times
                    byte last = codeLengths[this.index - 1];
                    // readValue gives -1 on a short read, so 3 + (-1) = 2 signals missing bits;
                    // valid counts run from 3 to 6.
                    count = 3 + input.readValue(2);
                    if (count == 2) {
                        return false;
                    }
                    repeatState = 6;
                    for (idx = 0; idx < count; idx++) {
                        codeLengths[this.index++] = last;
                    }
                    break;
                case 17:
                    // Repeat 0 3-10 times
                    count = 3 + input.readValue(3);
                    if (count == 2) {
                        return false;
                    }
                    repeatState = 6;
                    for (idx = 0; idx < count; idx++) {
                        codeLengths[this.index++] = 0;
                    }
                    break;
                case 18:
                    // Repeat 0 11-138 times
                    count = 11 + input.readValue(7);
                    if (count == 10) {
                        return false;
                    }
                    repeatState = 6;
                    // A run that reaches past codeLengths.length throws
                    // ArrayIndexOutOfBoundsException, which readHeader turns into a header error.
                    for (idx = 0; idx < count; idx++) {
                        codeLengths[this.index++] = 0;
                    }
                    break;
                default:
                    // Set the length of this symbol
                    codeLengths[this.index++] = (byte) this.currentSymbol;
                    repeatState = 6;
            }
        }

        return true;
    }

    public boolean readHeader(BitReader input) throws ResponseException {
        int count;

        try {

            // Cases fall through: each finished step sets state and runs into the next one, while
            // an early return leaves state on the step to redo.
            switch (this.state) {
                case 0:
                    // Read literal count
                    count = input.readBits(5);
                    if (count == -1) {
                        return false; // no progress made
                    }
                    // 5 bits give 0..31, so there are 257..288 literal/length codes.
                    this.literalCount = count + 257;
                    this.state = 1;
                case 1:
                    // Read distance count
                    count = input.readBits(5);
                    if (count == -1) {
                        return false; // no progress made
                    }
                    // 1..32 distance codes; the combined lengths array is sized here so that case
                    // 4 can fill it.
                    this.distanceCount = count + 1;
                    this.state = 2;
                    this.codeLengths = new byte[this.literalCount
                            + this.distanceCount];
                case 2:
                    // Read code length count
                    count = input.readBits(4);
                    if (count == -1) {
                        return false; // no progress made
                    }
                    // 4 bits give 4..19 entries; entries that are never read stay 0 in the fresh
                    // 19-byte array.
                    this.codeLengthCount = count + 4;
                    this.codeLengthLengths = new byte[19];
                    this.index = 0;
                    this.state = 3;
                case 3:
                    // Get the lengths for the code length codes
                    while (this.index < this.codeLengthCount) {
                        count = input.readValue(3);
                        if (count == -1) {
                            return false; // incomplete progress
                        }
                        // index advances only after a successful read, so a short read resumes at
                        // the same entry.
                        this.codeLengthLengths[codeLengthOrder[this.index++]] = (byte) count;
                    }
                    // Built only after all codeLengthCount entries are in, because every Huffman
                    // code depends on the full set of lengths.
                    this.codeLengthTree = new HuffmanTree(this.codeLengthLengths);
                    this.index = 0;
                    this.state = 4;
                    // readCodeLengths starts in the decode-a-new-symbol state.
                    repeatState = 6;
                case 4:
                    // Get the actual lengths and finish
                    if (!readCodeLengths(input, codeLengths, codeLengthTree)) {
                        return false;
                    }
                    this.literalLengths = new byte[this.literalCount];
                    this.distanceLengths = new byte[this.distanceCount];
                    // The first literalCount entries are literal/length lengths and the rest are
                    // distance lengths; for example, 260 literal and 3 distance codes give 263
                    // entries, split as 0..259 and 260..262.
                    System.arraycopy(codeLengths, 0, literalLengths, 0,
                            literalLengths.length);
                    System.arraycopy(codeLengths, literalLengths.length,
                            distanceLengths, 0, distanceLengths.length);
                default:
            }
        } catch (Exception e) {
            // Exceptions that are already ResponseException pass through unchanged; all others,
            // such as array overruns, become ResponseException code 101.
            if (e instanceof ResponseException) {
                throw (ResponseException) e;
            } else {
                throw new ResponseException(
                        101,
                        "Error in file header");
            }
        }
        // state stays 4 after success, so a later call re-enters case 4, readCodeLengths finds
        // index at the end and returns true, and both arrays are copied again.
        return true;
    }

    /**
     * Builds a new tree on each call from the lengths that readHeader copied out on success.
     */
    public HuffmanTree getLiteralTree() throws ResponseException {
        return new HuffmanTree(literalLengths);
    }

    public HuffmanTree getDistanceTree() throws ResponseException {
        return new HuffmanTree(distanceLengths);
    }

}
