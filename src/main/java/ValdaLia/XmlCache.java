/*
 * Wraps an XmlDocument. Each parse fills the document, forwards start, end and text events through
 * the inner Events handler to the CacheListener, then records the root path as the cursor along
 * with the raw text before and after the root element. Reads go through the cursor: relative keys
 * are joined to path. getValue and getRowObjects move the document's position, so they save the
 * cursor and select it again afterwards, leaving it unchanged for callers. clear rebuilds the
 * document with the current cacheEnabled setting, so that choice carries over.
 */
package ValdaLia;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.odata.RSBException;

/**
 * A parsed XML response and a cursor on one of its elements. Paths are XmlDocument's, such as
 * "/error/message"; a key without a leading "/" is an attribute or a child of the cursor. parse
 * passes the document's events to the listener and puts the cursor on the root.
 */
public class XmlCache {
    private final CacheListener listener;
    private XmlDocument document;
    private String path = "";
    private boolean finished;
    private boolean cacheEnabled = true;
    private boolean cacheContent;
    private boolean trackChanges;
    private String header = "";
    private String footer = "";
    private String encoding = "";

    public XmlCache(CacheListener listener, Object context) {
        this.listener = listener;
        // clear creates the document and wires the event handler, so it must run before any parse.
        clear();
    }

    public void dispose() {
        clear();
    }

    public void clear() {
        document = new XmlDocument();
        document.setBuildDom(cacheEnabled);
        document.setHandler(new Events());
        path = "";
        finished = false;
        header = footer = encoding = "";
    }

    public void parse(String text) {
        finished = false;
        try {
            document.parse(text);
        } catch (RSBException e) {
            throw new ResponseException(0, e.getMessage());
        }
        String root = document.getXName();
        // The namespace prefix is dropped, so a root ns:feed gives the cursor /feed.
        path = "/" + root.substring(root.indexOf(':') + 1);
        int start = rootStart(text);
        int end = text.lastIndexOf("</" + root);
        // Without a closing tag the root is taken as self-closing, ending after the first "/>"
        // from its start.
        end = end < 0 ? text.indexOf("/>", start) + 2 : text.indexOf('>', end) + 1;
        header = text.substring(0, start).trim();
        // The header holds the declaration, comments and doctype, and the footer holds whatever
        // follows the root; both are trimmed.
        footer = text.substring(end).trim();
        Matcher m = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']*)").matcher(header);
        // Captures the declared encoding, so encoding='UTF-8' gives UTF-8; the result is empty
        // when no encoding is declared.
        encoding = m.find() ? m.group(1) : "";
        finished = true;
        // finished is already true when the listener hears of completion.
        listener.onComplete("");
    }

    /** Where the root element starts: after the declaration, comments, instructions and doctype. */
    private static int rootStart(String text) {
        int i = text.indexOf('<');
        while (i >= 0 && i + 1 < text.length() && "?!".indexOf(text.charAt(i + 1)) >= 0) {
            // Comments close at -->, processing instructions at ?>, and a doctype or other <!
            // construct at the next >.
            String close = text.startsWith("<!--", i) ? "-->" : text.charAt(i + 1) == '?' ? "?>" : ">";
            i = text.indexOf('<', text.indexOf(close, i) + close.length());
        }
        // Returns -1 when the text holds no '<'.
        return i;
    }

    public boolean hasElement(String path) {
        return document.hasXPath(resolve(path));
    }

    public void select(String path) {
        try {
            document.setXPath(resolve(path));
            // The cursor changes only after setXPath succeeds, so a failed select leaves it as it
            // was.
            this.path = resolve(path);
        } catch (RSBException e) {
            throw new ResponseException(0, e.getMessage());
        }
    }

    private String resolve(String key) {
        // Example: with the cursor at /feed, the key entry resolves to /feed/entry, while /a/b is
        // used as it stands.
        return key.startsWith("/") ? key : path + "/" + key;
    }

    public String getText() {
        return FormatterContext.decodeXml(document.getXText());
    }

    public String getValue(String key) {
        // An attribute of the current element takes precedence over a child element of the same
        // name.
        int at = attribute(key);
        if(at >= 0) {
            return FormatterContext.decodeXml(document.getAttrValue(at));
        }
        if(!document.hasXPath(resolve(key))) {
            // A missing element gives an empty string rather than an error.
            return "";
        }
        String cursor = path;
        select(key);
        String value = getText();
        // Reading the child's text needs the document moved onto it, so the previous cursor is
        // restored afterwards.
        select(cursor);
        return value;
    }

    private int attribute(String name) {
        for(int i = 0; i < document.getAttrCount(); i++) {
            String attr = document.getAttrName(i);
            // Matches on the local name, ignoring any prefix.
            if(attr.substring(attr.indexOf(':') + 1).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasKey(String key) {
        return attribute(key) >= 0 || document.hasXPath(resolve(key));
    }

    public boolean isFinished() {
        return finished;
    }

    public void setTrackChanges(boolean trackChanges) {
        this.trackChanges = trackChanges;
    }

    public boolean hasRows() {
        return document.getXChildCount() > 0;
    }

    /** Off: the next parse only fires events and keeps no elements below the root. */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
        // Applies to the current document at once; clear reapplies it to each fresh document.
        document.setBuildDom(enabled);
    }

    public boolean isCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(boolean cacheContent) {
        this.cacheContent = cacheContent;
    }

    /** The texts of the cursor's child elements. */
    public Vector getRows() {
        Vector rows = getRowObjects();
        for(int i = 0; i < rows.size(); i++) {
            // Replaces each row object with its text, in place.
            rows.set(i, ((ResultRow)rows.get(i)).getValue());
        }
        return rows;
    }

    /** The cursor's child elements: name, prefix, text, attributes, position and child count. */
    public Vector getRowObjects() {
        Vector rows = new Vector();
        String cursor = path;
        for(int i = 0; i < document.getXChildCount(); i++) {
            document.setXChild(i);
            String name = document.getXName();
            Vector names = new Vector();
            Vector values = new Vector();
            for(int a = 0; a < document.getAttrCount(); a++) {
                names.add(document.getAttrName(a));
                values.add(FormatterContext.decodeXml(document.getAttrValue(a)));
            }
            int colon = name.indexOf(':');
            // The position is 1-based, and each row also carries the total child count.
            rows.add(new ResultRow(null, "", name.substring(colon + 1), colon < 0 ? "" : name.substring(0, colon), getText(), names, values, i + 1, document.getXChildCount()));
            // setXChild moved the document onto the child, so the cursor is selected again before
            // the next child is read.
            select(cursor);
        }
        return rows;
    }

    public String getHeaderText() {
        return header;
    }

    public String getFooterText() {
        return footer;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getFullName() {
        return document.getXName();
    }

    public String getMarker() {
        return path;
    }

    public String getSortOrder() {
        return "";
    }

    /** The 1-based positions of the cursor's child elements. */
    public Vector getIndexes() {
        Vector indexes = new Vector();
        for(int i = 1; i <= document.getXChildCount(); i++) {
            indexes.add(i);
        }
        return indexes;
    }

    private class Events implements XmlEventHandler {
        public void onStartElement(String namespace, String element, String qualifiedName, boolean empty) {
            for(int i = 0; i < document.getAttrCount(); i++) {
                String name = document.getAttrName(i);
                // Namespace declarations are reported before the element start: xmlns:a gives the
                // prefix a, and a plain xmlns gives an empty prefix.
                if(name.equals("xmlns") || name.startsWith("xmlns:")) {
                    listener.fireNamespace(name.substring(Math.min(6, name.length())), FormatterContext.decodeXml(document.getAttrValue(i)));
                }
            }
            listener.fireStartElement(namespace, element, qualifiedName, empty);
        }

        public void onEndElement(String namespace, String element, String qualifiedName, boolean empty) {
            listener.fireEndElement(namespace, element, qualifiedName, empty);
        }

        public void onBinaryValue(byte[] data) {
            // Binary content is decoded to text and its XML entities resolved before it reaches
            // the listener.
            listener.fireText(FormatterContext.decodeXml(FormatterContext.decodeBytes(data)));
        }
    }
}
