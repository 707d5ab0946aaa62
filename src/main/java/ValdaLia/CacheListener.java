package ValdaLia;

/**
 * Receives the events that XmlCache and JsonCache fire while they parse.
 */
public interface CacheListener {
    void fireStartElement(String namespace, String element, String qualifiedName, boolean empty);

    void fireEndElement(String namespace, String element, String qualifiedName, boolean empty);

    void fireText(String text);

    void fireComment(String text);

    void fireNamespace(String prefix, String uri);

    void fireInstruction(String target, String data);

    void fireValues(String name, String[] values);

    void fireData(byte[] data);

    void onStatus(String text);

    void onInfo(String text);

    void onWarning(String text);

    void onNotice(String text);

    void onComplete(String text);
}
