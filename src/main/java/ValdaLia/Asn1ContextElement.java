package ValdaLia;

/** A context-specific element whose content is kept as raw bytes. */
class Asn1ContextElement extends Asn1Element {
}
