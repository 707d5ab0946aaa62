package ValdaLia;

import java.util.Vector;

import belvomex.odata.RSBException;

/**
 * A parsed JSON response and a cursor on one of its values. Paths are JsonDocument's, such as
 * "/json/error/message"; a key without a leading "/" is a member of the cursor. parse passes the
 * document's events to the listener and puts the cursor on the root.
 */
public class JsonCache {
    private final CacheListener listener;
    private JsonDocument document;
    private String path = "";
    private boolean cacheEnabled = true;

    public JsonCache(CacheListener listener, Object context) {
        this.listener = listener;
        clear();
    }

    public void dispose() {
        clear();
    }

    public void clear() {
        document = new JsonDocument();
        document.setBuildDom(cacheEnabled);
        document.setHandler(new Events());
        path = "";
    }

    public void parse(String text) {
        try {
            document.parse(text);
        } catch (RSBException e) {
            throw new ResponseException(0, e.getMessage());
        }
        select("/json");
        listener.onComplete("");
    }

    public boolean hasKey(String key) {
        return document.hasXPath(resolve(key));
    }

    public void select(String path) {
        try {
            document.setXPath(resolve(path));
            this.path = resolve(path);
        } catch (RSBException e) {
            throw new ResponseException(0, e.getMessage());
        }
    }

    private String resolve(String key) {
        return key.startsWith("/") ? key : path + "/" + key;
    }

    /** A string without its quotes and escapes; any other value as its JSON text. */
    public String getText() {
        return text(document.getXText());
    }

    private static String text(String json) {
        return json.startsWith("\"") ? FormatterContext.unescapeJson(json.substring(1, json.length() - 1)) : json;
    }

    public boolean hasRows() {
        return document.getXChildCount() > 0;
    }

    /** Off: the next parse only fires events and keeps no values below the root. */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
        document.setBuildDom(enabled);
    }

    /** The members of the cursor's object or array, array members named "". */
    public Vector getEntries() {
        Vector entries = new Vector();
        for(int i = 0; i < document.getXChildCount(); i++) {
            document.setXChild(i);
            entries.add(new CacheEntry(document.getXName(), getText()));
            select(path);
        }
        return entries;
    }

    /** The tokenizer takes nothing before the value but white space. */
    public String getHeaderText() {
        return "";
    }

    public String getEncoding() {
        return "";
    }

    public String getFullName() {
        return document.getXName();
    }

    public String getSortOrder() {
        return "";
    }

    private class Events implements JsonEventHandler {
        public void onStartMember(String key) {
            listener.fireStartElement("", key, key, false);
        }

        public void onEndMember(String key) {
            listener.fireEndElement("", key, key, false);
        }

        public void onBinaryValue(byte[] data) {
            listener.fireText(text(FormatterContext.decodeBytes(data)));
        }
    }
}
