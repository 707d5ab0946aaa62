/*
 * Builds a constant element whose tag and content bytes are set once in the constructor and are
 * encoded unchanged afterwards.
 */
package ValdaLia;

/** AlgorithmIdentifier SEQUENCE { rsaEncryption (1.2.840.113549.1.1.1), NULL }. */
class Asn1AlgorithmElement extends Asn1Element {
  public Asn1AlgorithmElement() {
    tag = 48;
    content = new byte[] { 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 1, 5, 0 };
  }
}
