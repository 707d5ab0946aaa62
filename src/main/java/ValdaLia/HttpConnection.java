/*
 * Sends one request at a time through HttpURLConnection and keeps the last response for the
 * getters. The constructor reads the run's timeout, user, password and authscheme inputs, and the
 * setters change these and the other settings. get, post and delete all go through send, which
 * clears the previous response, applies redirects, timeouts, credentials, headers and cookies, and
 * writes any body. The status line, headers, cookies and body bytes are stored before any error is
 * thrown, so a caller that catches it can still read them.
 */
package ValdaLia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;

/**
 * One HTTP client over java.net.HttpURLConnection. The request headers are a table the caller
 * edits; a user and password answer the server's challenge through java.net.Authenticator
 * (BASIC, DIGEST, NTLM, NEGOTIATE, or any of them when no scheme is set), while PROPRIETARY and
 * NONE add no credentials. A status of 400 or more throws after the response is kept.
 */
public class HttpConnection {
  /**
   * setHeaders swaps in the caller's table itself, so later addCustomHeader calls edit that table.
   */
  private Hashtable headers = new Hashtable();
  private Hashtable cookies = new Hashtable();
  private String url = "";
  private String postData = "";
  private String contentType = "";
  private String authScheme = "";
  private String user = "";
  private String password = "";
  private String httpVersion = "1.1";
  private boolean followRedirects;
  /**
   * In seconds; zero or less leaves the connection's default timeouts.
   */
  private int timeout;

  private String statusLine = "";
  private Hashtable responseHeaders = new Hashtable();
  private Hashtable responseCookies = new Hashtable();
  private byte[] responseData = new byte[0];

  public HttpConnection(RSBContext context) throws RSBException {
    timeout = FormatterContext.toInt(context.getInput("timeout"));
    user = context.getInput("user");
    password = context.getInput("password");
    authScheme = context.getInput("authscheme");
  }

  public void addCustomHeader(String name, String value) {
    headers.put(name, value);
  }

  public Hashtable getHeaders() {
    return headers;
  }

  public void setHeaders(Hashtable headers) {
    this.headers = headers;
  }

  public void addCookie(String name, String value) {
    cookies.put(name, value);
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setPostData(String postData) {
    this.postData = postData;
  }

  /** The content type of the request body. */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setAuthScheme(String authScheme) {
    this.authScheme = authScheme;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** Kept for the caller; HttpURLConnection always speaks HTTP/1.1. */
  public void setHttpVersion(String httpVersion) {
    this.httpVersion = httpVersion;
  }

  /** Turns on following redirects. */
  public void setRequestFlag(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }

  public String get() throws RSBException {
    return send("GET", url, null);
  }

  /**
   * Stores the address, so a later get() goes to it too; delete does not store its address.
   */
  public String post(String url) throws RSBException {
    this.url = url;
    return send("POST", url, postData);
  }

  public void delete(String url) throws RSBException {
    send("DELETE", url, null);
  }

  private String send(String method, String url, String body) throws RSBException {
    statusLine = "";
    responseHeaders = new Hashtable();
    responseCookies = new Hashtable();
    responseData = new byte[0];
    int code;
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod(method);
      c.setInstanceFollowRedirects(followRedirects);
      c.setUseCaches(false);
      if (timeout > 0) {
        // Seconds to milliseconds: a timeout of 30 sets 30000 for both connecting and reading.
        c.setConnectTimeout(timeout * 1000);
        c.setReadTimeout(timeout * 1000);
      }
      // Credentials are offered only when a user is set and the scheme is neither NONE nor
      // PROPRIETARY.
      if (!FormatterContext.isNullOrEmpty(user) && !authScheme.equalsIgnoreCase("NONE")
          && !authScheme.equalsIgnoreCase("PROPRIETARY"))
        c.setAuthenticator(new Authenticator() {
          protected PasswordAuthentication getPasswordAuthentication() {
            // An empty scheme answers any challenge. Otherwise the server's scheme must match,
            // ignoring case: DIGEST answers a Digest challenge but returns null, and so sends
            // nothing, for a Basic one.
            if (!FormatterContext.isNullOrEmpty(authScheme) && !authScheme.equalsIgnoreCase(getRequestingScheme()))
              return null;
            return new PasswordAuthentication(user, password.toCharArray());
          }
        });
      for (Enumeration e = headers.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        c.setRequestProperty(name, (String) headers.get(name));
      }
      String cookie = "";
      for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        cookie += (cookie.length() > 0 ? "; " : "") + name + "=" + cookies.get(name);
      }
      // The cookies become one header, such as "a=1; b=2" in table order, and this replaces any
      // Cookie header set through the header table.
      if (cookie.length() > 0)
        c.setRequestProperty("Cookie", cookie);
      // The body is sent only for post, in UTF-8; an empty postData still sends an empty body.
      if (body != null) {
        c.setDoOutput(true);
        // When set, this replaces any Content-Type entry in the header table.
        if (!FormatterContext.isNullOrEmpty(contentType))
          c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      // This call sends the request and waits for the status.
      code = c.getResponseCode();
      String reason = c.getResponseMessage();
      // A 204 with no reason still gives the status line "HTTP/1.1 204 No Content".
      if (FormatterContext.isNullOrEmpty(reason) && code == 204)
        reason = "No Content";
      statusLine = "HTTP/1.1 " + code + " " + (reason == null ? "" : reason);
      // getHeaderFields lists the status line under a null key, so it is skipped.
      for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
        if (h.getKey() != null) {
          responseHeaders.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
          for (String v : h.getValue())
            if (h.getKey().equalsIgnoreCase("set-cookie") && v.indexOf('=') > 0)
              responseCookies.put(v.substring(0, v.indexOf('=')).trim(), v.substring(v.indexOf('=') + 1));
        }
      // For 400 and up the body comes from the error stream, which can be null when there is no
      // body; responseData then stays empty.
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in != null)
        try (InputStream stream = in) {
          responseData = stream.readAllBytes();
        }
    } catch (IOException e) {
      // Network or write failures also end up here, and the response fields keep whatever was
      // filled before the failure.
      throw new ODataException(FormatterContext.getErrorMessage(e));
    }
    // substring(9) drops the "HTTP/1.1 " prefix, so a 404 throws "404 Not Found".
    if (code >= 400)
      throw new ODataException(statusLine.substring(9));
    return getResponseText();
  }

  public String getStatusLine() {
    return statusLine;
  }

  /** Response header values by lower-case name. */
  public Hashtable getResponseHeaders() {
    return responseHeaders;
  }

  /** The cookies the response sets: name to value and attributes, such as "1; path=/". */
  public Hashtable getResponseCookies() {
    return responseCookies;
  }

  /** The content type of the response. */
  public String getContentType() {
    // Header names are stored lower-cased, so this finds Content-Type in any case the server sent.
    String type = (String) responseHeaders.get("content-type");
    return type == null ? "" : type;
  }

  public byte[] getResponseData() {
    return responseData;
  }

  /** The response body, decoded with the charset the response names, or UTF-8. */
  public String getResponseText() {
    String type = getContentType().toLowerCase();
    String charset = "UTF-8";
    if (type.indexOf("charset=") >= 0)
      charset = type.substring(type.indexOf("charset=") + 8).split(";")[0].trim().replace("\"", "");
    return FormatterContext.decodeBytes(responseData, charset);
  }
}
