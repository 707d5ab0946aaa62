/*
 * Checks that ASN.1 elements decode the same whether their bytes arrive at once or one at a time.
 * feed hands a decoder growing prefixes of the data, carrying the returned index forward and
 * checking the complete flag after each call. The tests round-trip a CertificateEncoder for an RSA
 * key with every mix of optional fields, and round-trip the ChainedSerializer and
 * ODataMessageCodec sequence codecs. They also check the codec error messages, and parse BER SETs
 * of integers with definite and indefinite lengths, nested either way.
 */
package ValdaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.junit.Test;

public class Asn1FragmentTest {
  /** Feeds data in steps into one growing buffer; complete must be set exactly once the element is in. */
  private static int feed(Asn1Element e, byte[] data, int elementLength, int step) {
    // index is the position decode returned last time; each call gets a new array holding only the
    // first n bytes plus that position.
    int index = 0;
    // n grows by step and is capped at data.length: with step 1 and 5 bytes n runs 1 to 5, and
    // with step equal to the length there is a single pass.
    for (int n = Math.min(step, data.length); ; n = Math.min(n + step, data.length)) {
      index = e.decode(Arrays.copyOf(data, n), index);
      // The data may run past the element, as in parseSet: with elementLength 11 and 12 bytes,
      // complete must be false up to n 10 and true at 11 and 12.
      assertEquals("after " + n + " bytes", n >= elementLength, e.complete);
      if (n == data.length) {
        // Callers compare this final index with the element's length, so decode must stop at the
        // element's end and leave any following bytes alone.
        return index;
      }
    }
  }

  /**
   * Each int is narrowed to a byte, so 0x80 becomes -128 while 0x31 stays 49.
   */
  private static byte[] bytes(int... values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }

  @Test
  public void certificateEncoderDecodesBackWholeAndInPieces() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
    RsaKey rsa = new RsaKey();
    rsa.modulus = k.getModulus();
    rsa.publicExponent = k.getPublicExponent();
    rsa.privateExponent = k.getPrivateExponent();
    rsa.primeP = k.getPrimeP();
    rsa.primeQ = k.getPrimeQ();
    rsa.coefficient = k.getCrtCoefficient();
    // Bit 0 of flags sets optionalFirst present and bit 1 sets optionalSecond, so 0 to 3 covers
    // all four combinations.
    for (int flags = 0; flags < 4; flags++) {
      CertificateEncoder encoder = new CertificateEncoder(rsa);
      encoder.optionalFirst.setPresent((flags & 1) != 0);
      // Content is set even when the field is absent; the decoded content is only checked when the
      // field is present.
      encoder.optionalFirst.content = bytes(1, 2, 3);
      encoder.optionalSecond.setPresent((flags & 2) != 0);
      encoder.optionalSecond.content = bytes(4);
      encoder.lastElement.content = bytes(9, 9);
      Asn1Writer writer = new Asn1Writer();
      encoder.encode(writer);
      byte[] der = writer.toByteArray();
      // After the version, algorithm and key are those of the JDK's PKCS#8 encoding of the same key.
      byte[] pkcs8 = k.getEncoded();
      // Bytes 0 to 6 hold the outer tag, the length and the version, and this test expects version
      // 1. The range stops at pkcs8.length, which leaves out what der carries after the key.
      assertArrayEquals(Arrays.copyOfRange(pkcs8, 7, pkcs8.length), Arrays.copyOfRange(der, 7, pkcs8.length));
      // A step of der.length decodes in one call; a step of 1 feeds the encoding byte by byte.
      for (int step : new int[] { der.length, 1 }) {
        CertificateEncoder decoded = new CertificateEncoder();
        assertEquals(der.length, feed(decoded, der, der.length, step));
        assertEquals(1, decoded.version.value);
        assertEquals((flags & 1) != 0, decoded.optionalFirst.isPresent());
        assertEquals((flags & 2) != 0, decoded.optionalSecond.isPresent());
        if ((flags & 1) != 0) {
          assertArrayEquals(bytes(1, 2, 3), decoded.optionalFirst.content);
        }
        if ((flags & 2) != 0) {
          assertArrayEquals(bytes(4), decoded.optionalSecond.content);
        }
        assertArrayEquals(bytes(9, 9), decoded.lastElement.content);
        // The private key rebuilt from the decoded fields must equal the generated one.
        assertEquals(k, decoded.key.rsa.getPrivateKey());
      }
    }
  }

  @Test
  public void sequenceCodecsEncodeAndDecodeBack() {
    ChainedSerializer chained = new ChainedSerializer();
    chained.pageCodec.content = bytes(1);
    chained.rowCodec.content = bytes(2, 3);
    SerializationStream out = new SerializationStream();
    chained.writeTo(out);
    byte[] encoded = Arrays.copyOf(out.getBuffer(), out.getLength());
    // Tag 0x30 with length 9, then context tags 0x80, 0x81 and 0x82, each followed by a length and
    // content: 3 + 4 + 2 = 9 bytes.
    assertArrayEquals(bytes(0x30, 9, 0x80, 1, 1, 0x81, 2, 2, 3, 0x82, 0), encoded);
    ChainedSerializer back = new ChainedSerializer();
    back.readFrom(stream(encoded));
    assertArrayEquals(bytes(1), back.pageCodec.content);
    assertArrayEquals(bytes(2, 3), back.rowCodec.content);
    // footerCodec was never given content, yet it still encodes as 0x82 0 and decodes to an empty
    // array.
    assertArrayEquals(bytes(), back.footerCodec.content);

    ODataMessageCodec message = new ODataMessageCodec();
    message.headerCodec.content = bytes(7);
    // A 300-byte body is longer than 127 bytes, so the long length form is needed.
    message.bodyCodec.content = new byte[300];
    out = new SerializationStream();
    message.writeTo(out);
    ODataMessageCodec read = new ODataMessageCodec();
    read.readFrom(stream(Arrays.copyOf(out.getBuffer(), out.getLength())));
    assertArrayEquals(bytes(7), read.headerCodec.content);
    assertArrayEquals(new byte[300], read.bodyCodec.content);
  }

  @Test
  public void sequenceCodecsRefuseWrongTypeLeftoverAndShortData() {
    // The outer tag is 0x31 where 0x30 is expected, and the message gives both in decimal.
    assertEquals("Unexpected element type 49, expected 48.",
        codecError(bytes(0x31, 9, 0x80, 1, 1, 0x81, 2, 2, 3, 0x82, 0)));
    // 0x82 comes where 0x81 belongs, so the components must appear in order.
    assertEquals("Unexpected element type 130, expected 129.", codecError(bytes(0x30, 4, 0x80, 0, 0x82, 0)));
    // The declared length 7 covers all three components; the trailing 5 lies outside the sequence.
    assertEquals("Unexpected data after the element.", codecError(bytes(0x30, 7, 0x80, 0, 0x81, 0, 0x82, 0, 5)));
    // The declared length is 6, but only 5 bytes follow.
    assertEquals("Packet too short.", codecError(bytes(0x30, 6, 0x80, 0, 0x81, 0, 0x82)));
  }

  private static SerializationStream stream(byte[] data) {
    SerializationStream s = new SerializationStream();
    s.append(data, 0, data.length, 0);
    return s;
  }

  /**
   * Returns the message of the ResponseException that readFrom throws, and fails the test if
   * nothing is thrown.
   */
  private static String codecError(byte[] data) {
    try {
      new ChainedSerializer().readFrom(stream(data));
    } catch (ResponseException e) {
      return e.getMessage();
    }
    fail("no error");
    return null;
  }

  /**
   * Children are nested IntegerSets down to depth 0, whose children are Asn1Integers; depth 1
   * therefore means a set of sets of integers.
   */
  static class IntegerSet extends CompositeParseNode {
    private final int depth;

    IntegerSet(int depth) {
      this.depth = depth;
    }

    @Override
    protected Asn1Element createChild() {
      return depth > 0 ? new IntegerSet(depth - 1) : new Asn1Integer();
    }
  }

  /** Parses the set followed by one byte of the next element, whole and byte by byte. */
  private static IntegerSet parseSet(int depth, int... set) {
    // One extra byte, 2, follows the set, so the parser must stop at the set's end; feed checks
    // the returned index equals set.length.
    byte[] data = Arrays.copyOf(bytes(set), set.length + 1);
    data[set.length] = 2;
    IntegerSet result = null;
    for (int step : new int[] { data.length, 1 }) {
      result = new IntegerSet(depth);
      assertEquals(set.length, feed(result, data, set.length, step));
    }
    return result;
  }

  private static int value(Asn1Element set, int... path) {
    for (int i : path) {
      set = ((CompositeParseNode) set).getChild(i);
    }
    return ((Asn1Integer) set).value;
  }

  @Test
  public void berSetParsedWithDefiniteAndIndefiniteLengthNestedEitherWay() {
    // A definite length of 9 holds three INTEGERs of one byte each: 1, 2 and 3.
    IntegerSet set = parseSet(0, 0x31, 9, 2, 1, 1, 2, 1, 2, 2, 1, 3);
    assertEquals(3, set.size());
    assertEquals(3, value(set, 2));
    // The indefinite set ends with 0 0. Its second INTEGER has the two content bytes 0 and 0x80,
    // so the value is 128 and not negative.
    set = parseSet(0, 0x31, 0x80, 2, 1, 1, 2, 2, 0, 0x80, 0, 0);
    assertEquals(2, set.size());
    assertEquals(128, value(set, 1));
    // An empty set parses to no children in both the definite and the indefinite form.
    assertEquals(0, parseSet(0, 0x31, 0).size());
    assertEquals(0, parseSet(0, 0x31, 0x80, 0, 0).size());

    // Outer length 12 = the 7-byte indefinite inner set (0x31 0x80 2 1 1 0 0) + the 5-byte
    // definite one (0x31 3 2 1 5).
    set = parseSet(1, 0x31, 12, 0x31, 0x80, 2, 1, 1, 0, 0, 0x31, 3, 2, 1, 5);
    assertEquals(2, set.size());
    assertEquals(1, value(set, 0, 0));
    assertEquals(5, value(set, 1, 0));
    // The outer set is indefinite and holds a definite set, then an empty indefinite set (0x31
    // 0x80 0 0), and the final 0 0 closes the outer set.
    set = parseSet(1, 0x31, 0x80, 0x31, 3, 2, 1, 6, 0x31, 0x80, 0, 0, 0, 0);
    assertEquals(2, set.size());
    assertEquals(6, value(set, 0, 0));
    assertTrue(((IntegerSet) set.getChild(1)).indefinite);
  }
}
