package ValdaLia;

import java.util.Arrays;

/**
 * Reads deflate input least-significant bit first (RFC 1951, 3.1.1). A read of more bits than
 * are left returns -1 and consumes nothing; input can be added later.
 */
public class BitReader {
    private byte[] data = new byte[0];
    private int end = 0;
    private long position = 0;

    public void add(byte[] input, int offset, int count) {
        if (end + count > data.length)
            data = Arrays.copyOf(data, Math.max(end + count, data.length * 2));
        System.arraycopy(input, offset, data, end, count);
        end += count;
    }

    public int peekBits(int n) {
        if ((long) end * 8 - position < n)
            return -1;
        int value = 0;
        for (int i = 0; i < n; i++) {
            long p = position + i;
            value |= ((data[(int) (p >> 3)] >> (p & 7)) & 1) << i;
        }
        return value;
    }

    public void skipBits(int n) {
        position += n;
    }

    public int readBits(int n) {
        int value = peekBits(n);
        if (value != -1)
            skipBits(n);
        return value;
    }

    public int readValue(int n) {
        return readBits(n);
    }
}
