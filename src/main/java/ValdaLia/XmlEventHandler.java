package ValdaLia;

/**
 * Receives the events of XmlDocument.parse. Names are as written (qName keeps its prefix,
 * localName is the part after ":"); text arrives still entity-encoded, as UTF-8.
 */
public interface XmlEventHandler {
  void onStartElement(String nsUri, String localName, String qName, boolean isEmpty);

  void onEndElement(String nsUri, String localName, String qName, boolean isEmpty);

  default void onBinaryValue(byte[] data) {
  }
}
