package ValdaLia;

/**
 * Receives the events of JsonDocument.parse: onStartMember(key) starts a member ("" for an array
 * element, "json" for the root), onEndMember(key) ends it, and each scalar arrives once as its raw
 * token text in UTF-8 (strings keep their quotes and escapes).
 */
public interface JsonEventHandler {
  void onStartMember(String key);

  void onEndMember(String key);

  void onBinaryValue(byte[] data);
}
