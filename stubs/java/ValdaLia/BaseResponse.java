// Stand-in for the bundled networking library's HTTP response base (DualFormatResponse's base):
// url, method, content and content type, the request itself through java.net.HttpURLConnection,
// the property hook, dispose and the events.
package ValdaLia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Setters hold the url, content type, From header and attached file, and setMethod (or doGet,
 * doPost and doPut, which set the url first) sends the request at once through HttpURLConnection,
 * so those setters must come first. The status, each header and each parsed Set-Cookie go to fire
 * hooks with empty bodies. The body replaces content: it is read from the error stream for codes
 * of 400 and up, and decoded by the response's charset, or UTF-8 when none is named. An
 * IOException reaches fireError and is then thrown as a ResponseException with code 0.
 */
public abstract class BaseResponse {
    protected Object context;
    protected Object delegate;
    protected int initialState = 0;
    private String url = "";
    private String contentType = "";
    private String content = "";
    private String from = "";
    private String attachedFile = "";

    public BaseResponse(Object owner, Object config) {
        this.context = config;
    }

    public void dispose(boolean disposing) {
        content = "";
    }

    /** "Name" reads a property, "Name=value" writes it. */
    public String config(String request) {
        return handleProperty(new ConfigOption(request));
    }

    protected String handleProperty(ConfigOption property) throws ResponseException {
        throw new ResponseException(0, "Unknown property.");
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAttachedFile() {
        return attachedFile;
    }

    public void setAttachedFile(String attachedFile) {
        this.attachedFile = attachedFile;
    }

    public void setContentLength(long contentLength) {
    }

    public void setState(int state) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setRawText(String text) {
        this.content = text;
    }

    /** 1 GET, 2 POST and 5 PUT send the request at once; other codes do nothing. */
    public void setMethod(int method) {
        if(method == 1 || method == 2 || method == 5) {
            transfer(method == 1 ? "GET" : method == 2 ? "POST" : "PUT");
        }
    }

    private void transfer(String verb) {
        try {
            URL target = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)target.openConnection();
            connection.setRequestMethod(verb);
            if(contentType.length() > 0) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if(from.length() > 0) {
                connection.setRequestProperty("From", from);
            }
            fireLog(1, verb + " " + url);
            if(!verb.equals("GET")) {
                byte[] body = attachedFile.length() > 0 ? Files.readAllBytes(Paths.get(attachedFile)) : new byte[0];
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            fireConnected(target.getHost(), 0, "Connected");
            fireResponse("HTTP/1.1", code, connection.getResponseMessage(), "");
            for(Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                for(int i = 0; header.getKey() != null && i < header.getValue().size(); i++) {
                    String value = header.getValue().get(i);
                    fireHeader(header.getKey(), value);
                    if(header.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for(HttpCookie cookie : HttpCookie.parse(value)) {
                            fireCookie(cookie.getName(), cookie.getValue(), "" + cookie.getMaxAge(), cookie.getDomain(), cookie.getPath(), cookie.getSecure());
                        }
                    }
                }
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if(in != null) {
                in.transferTo(data);
                in.close();
            }
            String type = connection.getContentType();
            contentType = type == null ? "" : type;
            content = data.toString(charsetOf(contentType));
            connection.disconnect();
        } catch (IOException e) {
            fireError(0, ResponseException.describe(e));
            throw new ResponseException(0, ResponseException.describe(e));
        }
    }

    private static Charset charsetOf(String type) {
        int at = type.toLowerCase().indexOf("charset=");
        try {
            return at < 0 ? Charset.forName("UTF-8") : Charset.forName(type.substring(at + 8).replace("\"", "").trim());
        } catch (IllegalArgumentException e) {
            return Charset.forName("UTF-8");
        }
    }

    public void doGet(String url) throws ResponseException {
        setUrl(url);
        setMethod(1);
    }

    public void doPost(String url) throws ResponseException {
        setUrl(url);
        setMethod(2);
    }

    public void doPut(String url) throws ResponseException {
        setUrl(url);
        setMethod(5);
    }

    public void fireError(int code, String message) {
    }

    public void fireResponse(String version, int code, String description, String extra) {
    }

    public void fireConfirm(String text, boolean[] accept) {
    }

    public void fireLog(int level, String message) {
    }

    public void fireHeader(String name, String value) {
    }

    public void fireCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    }

    public void fireProgress(int direction, String text) {
    }

    public void fireConnected(String host, int code, String description) {
    }
}
