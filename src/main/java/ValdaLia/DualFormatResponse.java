/*
 * Response object that parses fetched content as XML or JSON into one of two caches and answers
 * row, key and text queries from the cache used last. The useXml flag, set by parseXml or
 * parseJson, picks the cache for each getter, and several getters return an empty string or an
 * empty Vector in JSON mode. send, used by doGet, doPost and doPut, chooses the parser from the
 * content type. When an error prefix is set and found in the parsed content, the parser raises a
 * ResponseException carrying that element's text. Events from the base class are forwarded to the
 * owner when the owner implements ResponseListener.
 */
package ValdaLia;

import java.util.Vector;

public class DualFormatResponse extends BaseResponse implements CacheListener, Cacheable {
    /**
     * Both caches are created in the constructor before reset runs, because reset clears them;
     * useXml starts true, so getters read the XML cache until JSON is parsed.
     */
    protected XmlCache xmlCache;
    private JsonCache jsonCache;
    protected boolean useXml = true;
    /**
     * Null when the owner is not a ResponseListener; every fire and on method then drops its
     * event.
     */
    private ResponseListener listener;
    /**
     * Name of an element or key that marks an error response; reset sets it to empty, which
     * disables the check in parseXml and parseJson.
     */
    private String errorPrefix;

    public DualFormatResponse(Object owner, Object config) {
        super(owner, config);
        if(owner instanceof ResponseListener) {
            this.listener = (ResponseListener)owner;
        }

        this.xmlCache = new XmlCache(this, this.context);
        this.jsonCache = new JsonCache(this, this.context);

        // reset may throw ResponseException; the constructor drops it, so construction still
        // completes.
        try {
            this.reset();
        } catch (ResponseException ignored) {
            // errors from the initial reset are ignored
        }

    }

    @Override
    public void dispose(boolean disposing) {
        if(this.xmlCache != null) {
            this.xmlCache.dispose();
        }

        if(this.jsonCache != null) {
            this.jsonCache.dispose();
        }

        super.dispose(disposing);
    }

    @Override
    protected String handleProperty(ConfigOption property) throws ResponseException {
        // Each property is read when isQuery is true and written otherwise; a read returns the
        // value as text, and a write ends by returning an empty string.
        if(property.is("From")) {
            if(property.isQuery()) {
                return "" + super.getFrom();
            }
            super.setFrom(property.stringValue());
        } else if(property.is("CacheContent")) {
            if(property.isQuery()) {
                return "" + this.xmlCache.isCacheContent();
            }
            this.xmlCache.setCacheContent(property.getBooleanValue());
        } else if(property.is("ParseJSON")) {
            // ParseJSON acts only on a write, reparsing the current content as JSON; a query
            // returns an empty string.
            if(!property.isQuery()) {
                this.parseJson();
            }
        } else {
            // Names not handled here go to the base class; AttachedFile is handled below.
            if(!property.is("AttachedFile")) {
                return super.handleProperty(property);
            }

            if(property.isQuery()) {
                return getAttachedFile();
            }
            setAttachedFile(property.rawValue());
        }

        return "";
    }

    /**
     * Because the content type goes back to text/xml here, a send after reset parses as XML unless
     * the type is changed first.
     */
    public void reset() throws ResponseException {
        setContentLength(-1L);
        this.errorPrefix = "";
        setState(initialState);
        super.setMethod(4);
        setContentType("text/xml");
        this.xmlCache.clear();
        this.jsonCache.clear();
    }

    @Override
    public void doGet(String url) throws ResponseException {
        // doGet, doPost and doPut differ only in the method code they pass to send.
        this.send(url, 1);
    }

    @Override
    public void doPost(String url) throws ResponseException {
        this.send(url, 2);
    }

    @Override
    public void doPut(String url) throws ResponseException {
        this.send(url, 5);
    }

    private void send(String url, int method) throws ResponseException {
        setUrl(url);
        setMethod(method);
        // Matching is by substring, so "application/xml" and "text/xml; charset=utf-8" both parse
        // as XML; a type containing both "xml" and "json" goes to XML because that check comes
        // first.
        if(getContentType().indexOf("xml") >= 0) {
            this.parseXml();
        } else if(this.getContentType().indexOf("json") >= 0) {
            this.parseJson();
        } else {
            // Other content is kept as raw text and neither cache is touched, so useXml keeps its
            // previous value.
            setRawText(getContent());
        }

    }

    protected void parseXml() {
        this.useXml = true;
        // Clearing first ensures that no rows from a previous response remain.
        this.xmlCache.clear();
        this.xmlCache.parse(FormatterContext.normalize(getContent()));
        // An empty prefix skips the check; otherwise select points the cache at the matching
        // element, and its text becomes the exception message.
        if(this.errorPrefix.length() > 0 && this.xmlCache.hasElement(this.errorPrefix)) {
            this.xmlCache.select(this.errorPrefix);
            throw new ResponseException(0, this.xmlCache.getText());
        }
    }

    private void parseJson() {
        this.useXml = false;
        this.jsonCache.clear();
        this.jsonCache.parse(FormatterContext.normalize(getContent()));
        // Same error check as parseXml, applied to a JSON key instead of an XML element.
        if(this.errorPrefix.length() > 0 && this.jsonCache.hasKey(this.errorPrefix)) {
            this.jsonCache.select(this.errorPrefix);
            throw new ResponseException(0, this.jsonCache.getText());
        }
    }

    public String getCachedValue(String key) {
        // In JSON mode no lookup happens, and the result is always an empty string.
        return this.useXml?this.xmlCache.getValue(key):"";
    }

    public boolean hasKey(String key) {
        return this.useXml?this.xmlCache.hasKey(key):this.jsonCache.hasKey(key);
    }

    public boolean isFinished() {
        // Reports on the XML cache only, whatever useXml says; setTrackChanges below also affects
        // only the XML cache.
        return this.xmlCache.isFinished();
    }

    public void setTrackChanges(boolean enabled) {
        this.xmlCache.setTrackChanges(enabled);
    }

    public boolean hasRows() {
        return this.useXml?this.xmlCache.hasRows():this.jsonCache.hasRows();
    }

    public void setCacheEnabled(boolean enabled) {
        // Applied to both caches, so the setting holds whichever format is parsed next.
        this.xmlCache.setCacheEnabled(enabled);
        this.jsonCache.setCacheEnabled(enabled);
    }

    public Vector getRows() {
        return this.useXml?this.xmlCache.getRows():new Vector();
    }

    public Vector getRowObjects() {
        if(this.useXml) {
            return this.xmlCache.getRowObjects();
        } else {
            // JSON entries carry no row structure, so each becomes a ResultRow that holds only the
            // entry name and value, with empty strings, empty vectors and zero counts for the
            // rest.
            Vector entries = this.jsonCache.getEntries();
            Vector rows = new Vector();

            for(int index = 0; index < entries.size(); ++index) {
                CacheEntry entry = (CacheEntry)entries.get(index);
                ResultRow row = new ResultRow(null, "", entry.getName(), "", "", new Vector(), new Vector(), 0, 0);
                row.setValue(entry.getValue());
                rows.add(row);
            }

            return rows;
        }
    }

    public String getHeaderText() {
        return this.useXml?this.xmlCache.getHeaderText():this.jsonCache.getHeaderText();
    }

    public String getFooterText() {
        return this.useXml?this.xmlCache.getFooterText():"";
    }

    public String getEncoding() {
        return this.useXml?this.xmlCache.getEncoding():this.jsonCache.getEncoding();
    }

    public String getFullName() {
        return this.useXml?this.xmlCache.getFullName():this.jsonCache.getFullName();
    }

    public void setStatement(String statement) throws ResponseException {
        // The statement is applied to the cache that matches the last parse, so calling this
        // before any parse selects in the XML cache.
        if(this.useXml) {
            this.xmlCache.select(statement);
        } else {
            this.jsonCache.select(statement);
        }

    }

    public String getMarker() {
        return this.useXml?this.xmlCache.getMarker():"";
    }

    public String getSortOrder() {
        return this.useXml?this.xmlCache.getSortOrder():this.jsonCache.getSortOrder();
    }

    public String getLastError() {
        // Returns the text of the active cache's current selection, which after an error-prefix
        // match is the error message.
        return this.useXml?this.xmlCache.getText():this.jsonCache.getText();
    }

    public Vector getIndexes() {
        return this.useXml?this.xmlCache.getIndexes():new Vector();
    }

    public String getErrorPrefix() {
        return this.errorPrefix;
    }

    public void setErrorPrefix(String errorPrefix) {
        this.errorPrefix = errorPrefix;
    }

    @Override
    public void fireError(int code, String message) {
        if(this.listener != null) {
            this.listener.fireError(code, message);
        }

    }

    @Override
    public void fireResponse(String version, int code, String description, String extra) {
        if(this.listener != null) {
            // extra is not passed on; the listener receives only the version, code and
            // description.
            this.listener.fireResponse(version, code, description);
        }

    }

    @Override
    public void fireConfirm(String text, boolean[] accept) {
        if(this.listener != null) {
            // The listener receives the same accept array, so a value it writes there is visible
            // to the caller after this returns.
            this.listener.fireConfirm(text, accept);
        }

    }

    @Override
    public void fireLog(int level, String message) {
        if(this.listener != null) {
            this.listener.fireLog(level, message);
        }

    }

    @Override
    public void fireHeader(String name, String value) {
        // Header and cookie events are forwarded only while delegate is null, even when a listener
        // exists.
        if(this.listener != null && this.delegate == null) {
            this.listener.fireHeader(name, value);
        }

    }

    @Override
    public void fireCookie(String name, String value, String expires, String domain, String path, boolean secure) {
        if(this.listener != null && this.delegate == null) {
            this.listener.fireCookie(name, value, expires, domain, path, secure);
        }

    }

    @Override
    public void fireProgress(int direction, String text) {
        if(this.listener != null) {
            this.listener.fireProgress(direction, text);
        }

    }

    @Override
    public void fireConnected(String host, int code, String description) {
        if(this.listener != null) {
            this.listener.fireConnected(host, code, description);
        }

    }

    /**
     * This method and the forwarders after it follow one rule: pass the arguments unchanged when a
     * listener exists, otherwise drop the event.
     */
    public void fireData(byte[] data) {
        if(this.listener != null) {
            this.listener.fireData(data);
        }

    }

    public void onStatus(String text) {
        if(this.listener != null) {
            this.listener.onStatus(text);
        }

    }

    public void fireStartElement(String namespace, String element, String qualifiedName, boolean empty) {
        if(this.listener != null) {
            this.listener.fireStartElement(namespace, element, qualifiedName, empty);
        }

    }

    public void onInfo(String text) {
        if(this.listener != null) {
            this.listener.onInfo(text);
        }

    }

    public void onWarning(String text) {
        if(this.listener != null) {
            this.listener.onWarning(text);
        }

    }

    public void fireValues(String name, String[] values) {
        if(this.listener != null) {
            this.listener.fireValues(name, values);
        }

    }

    public void fireText(String text) {
        if(this.listener != null) {
            this.listener.fireText(text);
        }

    }

    public void fireComment(String text) {
        if(this.listener != null) {
            this.listener.fireComment(text);
        }

    }

    public void onComplete(String text) {
        if(this.listener != null) {
            this.listener.onComplete(text);
        }

    }

    public void fireNamespace(String prefix, String uri) {
        if(this.listener != null) {
            this.listener.fireNamespace(prefix, uri);
        }

    }

    public void fireEndElement(String namespace, String element, String qualifiedName, boolean empty) {
        if(this.listener != null) {
            this.listener.fireEndElement(namespace, element, qualifiedName, empty);
        }

    }

    public void onNotice(String text) {
        if(this.listener != null) {
            this.listener.onNotice(text);
        }

    }

    public void fireInstruction(String target, String data) {
        if(this.listener != null) {
            this.listener.fireInstruction(target, data);
        }

    }
}
