package ValdaLia;

/** The closing element, an OCTET STRING unless decoded otherwise; its content is kept as raw bytes. */
class Asn1TrailingElement extends Asn1Element {
  public Asn1TrailingElement() {
    tag = 4;
  }
}
