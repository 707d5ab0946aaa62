/*
 * Converts between an RsaKey and the DER content of this OCTET STRING. encode writes nine INTEGER
 * elements, wraps them in a SEQUENCE and uses the result as content. Once the outer element is
 * complete, decodeContent parses that SEQUENCE and its first nine elements into a new RsaKey.
 */
package ValdaLia;

import java.math.BigInteger;

/** OCTET STRING holding an RSAPrivateKey SEQUENCE (version 0, n, e, d, p, q, dP, dQ, qInv). */
class Asn1KeyElement extends Asn1Element {
  RsaKey rsa;

  public Asn1KeyElement() {
    tag = 4;
  }

  public Asn1KeyElement(RsaKey rsa) {
    this();
    this.rsa = rsa;
  }

  @Override
  public void encode(Asn1Writer writer) {
    BigInteger d = rsa.privateExponent;
    // The two CRT exponents are computed here rather than stored: d mod (p-1) and d mod (q-1), so
    // p = 5 and d = 7 give 3.
    BigInteger[] values = { BigInteger.ZERO, rsa.modulus, rsa.publicExponent, d, rsa.primeP, rsa.primeQ,
        d.mod(rsa.primeP.subtract(BigInteger.ONE)), d.mod(rsa.primeQ.subtract(BigInteger.ONE)), rsa.coefficient };
    Asn1Writer key = new Asn1Writer();
    for (BigInteger value : values) {
      key.write(tlv(2, value.toByteArray()));
    }
    key.wrap(48);
    content = key.toByteArray();
    super.encode(writer);
  }

  @Override
  protected int decodeContent(byte[] buffer, int index) {
    int next = super.decodeContent(buffer, index);
    if (complete) {
      Asn1Element sequence = new Asn1Element();
      sequence.decode(content, 0);
      BigInteger[] values = new BigInteger[9];
      for (int i = 0, at = 0; i < values.length; i++) {
        Asn1Element value = new Asn1Element();
        at = value.decode(sequence.content, at);
        values[i] = new BigInteger(value.content);
      }
      // Elements 0, 6 and 7 are parsed but not copied into the key.
      rsa = new RsaKey();
      rsa.modulus = values[1];
      rsa.publicExponent = values[2];
      rsa.privateExponent = values[3];
      rsa.primeP = values[4];
      rsa.primeQ = values[5];
      rsa.coefficient = values[8];
      rsa.initialize(null);
    }
    return next;
  }
}
