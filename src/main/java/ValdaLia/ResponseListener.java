/*
 * Declares the callbacks of a response's owner: connection, status line, headers, cookies, data,
 * progress, logging, errors and notices, plus XML-style parse events for elements, text, comments,
 * namespaces and processing instructions.
 */
package ValdaLia;

/**
 * The owner of a DualFormatResponse implements this to receive its events.
 */
public interface ResponseListener {
    void fireError(int code, String message);

    void fireResponse(String version, int code, String description);

    /**
     * accept is an array, so the listener can write its answer into it.
     */
    void fireConfirm(String text, boolean[] accept);

    void fireLog(int level, String message);

    void fireHeader(String name, String value);

    void fireCookie(String name, String value, String expires, String domain, String path, boolean secure);

    void fireProgress(int direction, String text);

    void fireConnected(String host, int code, String description);

    void fireData(byte[] data);

    void onStatus(String text);

    /**
     * Each start has a matching fireEndElement with the same names.
     */
    void fireStartElement(String namespace, String element, String qualifiedName, boolean empty);

    void onInfo(String text);

    void onWarning(String text);

    void fireValues(String name, String[] values);

    void fireText(String text);

    void fireComment(String text);

    void onComplete(String text);

    void fireNamespace(String prefix, String uri);

    void fireEndElement(String namespace, String element, String qualifiedName, boolean empty);

    void onNotice(String text);

    void fireInstruction(String target, String data);
}
