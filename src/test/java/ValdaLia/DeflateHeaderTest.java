/*
 * Compresses repetitive text with a raw level-9 Deflater, then reads the dynamic block header with
 * DeflateDynamicHeader. It checks the literal and distance trees by decoding the first 600 bytes
 * by hand with them. The header is read once from the whole input and once while it arrives a byte
 * at a time, where readHeader returns false until it has enough bits and must resume. A malformed
 * header must fail with code 101.
 */
package ValdaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class DeflateHeaderTest {
  private static final byte[] TEXT = text();
  /**
   * Only this many leading bytes are decoded and compared.
   */
  private static final int PREFIX = 600;

  private static byte[] text() {
    StringBuilder sb = new StringBuilder();
    // 400 short lines with repeated words give the compressor matches to use; the test expects a
    // dynamic block.
    for (int i = 0; i < 400; i++)
      sb.append("row ").append(i * 37 % 101).append(i % 3 == 0 ? " alpha;\n" : " beta, gamma\n");
    return sb.toString().getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] deflate() {
    Deflater deflater = new Deflater(9, true);
    deflater.setInput(TEXT);
    deflater.finish();
    byte[] out = new byte[TEXT.length];
    int n = deflater.deflate(out);
    deflater.end();
    return Arrays.copyOf(out, n);
  }

  // Codes below plain have no extra bits; each following group of codes has one more.
  private static int extra(int code, int plain, int group) {
    // For length codes, with plain 8 and group 4, code indexes 8 to 11 take one extra bit and 12
    // to 15 take two; distances use plain 4 and group 2.
    return code < plain ? 0 : (code - plain) / group + 1;
  }

  private static int value(BitReader in, int code, int first, int plain, int group) {
    for (int i = 0; i < code; i++)
      first += 1 << extra(i, plain, group);
    return first + in.readBits(extra(code, plain, group));
  }

  // The first bytes of the block, decoded with the trees the header gives (RFC 1951, 3.2.5).
  private static byte[] inflate(DeflateDynamicHeader header, BitReader in) {
    HuffmanTree literals = header.getLiteralTree(), distances = header.getDistanceTree();
    byte[] out = new byte[PREFIX];
    int n = 0;
    while (n < PREFIX) {
      int symbol = literals.decode(in);
      if (symbol < 256) {
        out[n++] = (byte) symbol;
        continue;
      }
      // Symbol 256 ends the block and is not expected within the prefix.
      assertTrue(symbol > 256);
      // Symbol 285 is always 258 with no extra bits; other length symbols are indexed from 257.
      int length = symbol == 285 ? 258 : value(in, symbol - 257, 3, 8, 4);
      // Distance codes 0 to 3 are 1 to 4 with no extra bits; code 4 starts at 5 and takes one
      // extra bit.
      int distance = value(in, distances.decode(in), 1, 4, 2);
      // The copy goes byte by byte, so when the distance is shorter than the length the copy
      // repeats bytes it has just written.
      for (int i = 0; i < length && n < PREFIX; i++, n++)
        out[n] = out[n - distance];
    }
    return out;
  }

  @Test
  public void dynamicHeaderReadWholeAndByteByByte() {
    byte[] z = deflate();
    BitReader whole = new BitReader();
    whole.add(z, 0, z.length);
    // BFINAL is 1 and BTYPE is 2, a block with dynamic Huffman codes.
    assertEquals(1, whole.readBits(1));
    assertEquals(2, whole.readBits(2));
    DeflateDynamicHeader header = new DeflateDynamicHeader();
    assertTrue(header.readHeader(whole));
    assertArrayEquals(Arrays.copyOf(TEXT, PREFIX), inflate(header, whole));

    BitReader piecewise = new BitReader();
    piecewise.add(z, 0, 1);
    // The same 3 block-type bits are skipped before the header is read.
    piecewise.readBits(3);
    DeflateDynamicHeader resumed = new DeflateDynamicHeader();
    int fed = 1;
    // readHeader returns false while it needs more input; each loop adds one byte, and the header
    // must resume where it stopped.
    while (!resumed.readHeader(piecewise))
      piecewise.add(z, fed++, 1);
    // The header spans more than ten bytes, so resuming is exercised at many points.
    assertTrue(fed > 10);
    piecewise.add(z, fed, z.length - fed);
    assertArrayEquals(Arrays.copyOf(TEXT, PREFIX), inflate(resumed, piecewise));
  }

  @Test
  public void repeatWithNoPreviousLengthIsError101() {
    // HLIT, HDIST, HCLEN 0; code-length codes 16 and 17 of length 1; then code 0, symbol 16, at index 0.
    BitReader in = new BitReader();
    in.add(new byte[] {0x00, 0x40, 0x02, 0x00}, 0, 4);
    try {
      // On this input readHeader must throw rather than return false.
      new DeflateDynamicHeader().readHeader(in);
      fail("no error");
    } catch (ResponseException e) {
      assertEquals(101, e.getCode());
      assertEquals("Error in file header", e.getMessage());
    }
  }
}
