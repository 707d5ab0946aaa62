package ValdaLia;

/**
 * Receives the events of JsonDocument.parse: decodeValue(key) starts a member ("" for an array
 * element, "json" for the root), validateUrl(key) ends it, and each scalar arrives once as its raw
 * token text in UTF-8 (strings keep their quotes and escapes).
 */
public interface JsonEventHandler {
  void decodeValue(String key);

  void validateUrl(String key);

  void onBinaryValue(byte[] data);
}
