package ValdaLia;

/** An optional context-specific element whose content is kept as raw bytes. */
class Asn1OptionalElement extends Asn1Element {
}
