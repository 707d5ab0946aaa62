package ValdaLia;

/**
 * Receives the events that XmlCache and JsonCache fire while they parse.
 */
public interface CacheListener {
    void fireStartElement(String namespace, String element, String qualifiedName, boolean empty);

    void fireEndElement(String namespace, String element, String qualifiedName, boolean empty);

    void fireText(String text);

    void fireNamespace(String prefix, String uri);

    void onComplete(String text);
}
