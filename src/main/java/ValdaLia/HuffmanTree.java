package ValdaLia;

/** Canonical Huffman code built from code lengths (RFC 1951, 3.2.2). */
public class HuffmanTree {
    private final int[] counts = new int[16];
    private final int[] symbols;

    public HuffmanTree(byte[] codeLengths) throws ResponseException {
        for (byte length : codeLengths)
            counts[length]++;
        counts[0] = 0;
        int left = 1;
        for (int length = 1; length < 16; length++) {
            left = (left << 1) - counts[length];
            if (left < 0)
                throw new ResponseException(101, "Error in file header");
        }
        // Symbols sorted by code length, then by value: the order of their canonical codes.
        int[] offsets = new int[16];
        for (int length = 1; length < 15; length++)
            offsets[length + 1] = offsets[length] + counts[length];
        symbols = new int[codeLengths.length];
        for (int symbol = 0; symbol < codeLengths.length; symbol++)
            if (codeLengths[symbol] != 0)
                symbols[offsets[codeLengths[symbol]]++] = symbol;
    }

    /**
     * Returns the next symbol, or -1 without consuming anything when the input ends inside a code.
     * Codes are sent most-significant bit first.
     */
    public int decode(BitReader input) {
        int code = 0, first = 0, index = 0;
        for (int length = 1; length < 16; length++) {
            int bits = input.peekBits(length);
            if (bits == -1)
                return -1;
            code |= (bits >> (length - 1)) & 1;
            if (code - first < counts[length]) {
                input.skipBits(length);
                return symbols[index + code - first];
            }
            index += counts[length];
            first = (first + counts[length]) << 1;
            code <<= 1;
        }
        throw new ResponseException(101, "Invalid Huffman code");
    }
}
