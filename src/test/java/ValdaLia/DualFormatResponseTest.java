/*
 * Tests a response reader that fetches XML or JSON over HTTP and then answers key lookups, row
 * lists, error extraction and listener events. A single HttpServer on a free loopback port is
 * started once for the class and serves fixed bodies from five paths. Each test gets a fresh
 * response whose listener is a dynamic proxy that writes every call into a text log. The error
 * helper sets the error prefix before each fetch, so the prefix always applies to that fetch.
 */
package ValdaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DualFormatResponseTest {
  private static HttpServer server;
  private static String base;
  private final StringBuilder events = new StringBuilder();
  /**
   * The proxy implements ResponseListener, so every interface method, whatever its name, is logged
   * as its name plus its deep-printed arguments and returns null; the second constructor argument
   * is null.
   */
  private final DualFormatResponse response = new DualFormatResponse(Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] {ResponseListener.class}, (proxy, method, args) -> {
        events.append(method.getName()).append(Arrays.deepToString(args)).append('\n');
        return null;
      }), null);

  /**
   * Every handler also adds a Set-Cookie header, so each path produces cookie events. The length
   * sent is the UTF-8 byte count of the body, not its character count.
   */
  private static void serve(String path, int status, String type, String body) {
    server.createContext(path, exchange -> {
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", type);
      exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
      exchange.sendResponseHeaders(status, data.length);
      exchange.getResponseBody().write(data);
      exchange.close();
    });
  }

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port; base is built from the bound port only after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/xml", 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title type=\"text\">Orders</title>"
        + "<entry id=\"1\"><name>A &amp; B</name></entry><entry id=\"2\"><name>C</name></entry></feed>");
    serve("/json", 200, "application/json;charset=utf-8",
        "{\"d\":{\"ID\":7,\"Name\":\"Tea \\\"green\\\"\",\"Tags\":[\"a\",\"b\"]}}");
    serve("/xmlerror", 404, "application/xml",
        "<error><code>1</code><message>Resource not found.</message></error>");
    serve("/jsonerror", 400, "application/json", "{\"error\":{\"message\":\"Bad key.\"}}");
    // This body is JSON but is served as text/plain, so the test can check that the content type
    // decides whether it is parsed.
    serve("/text", 200, "text/plain", "{\"error\":{\"message\":\"Kept.\"}}");
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  /**
   * Takes a raw Vector, as getRowObjects returns, casts each element to ResultRow and writes
   * name=value; pairs. For example, the root title and two entries become
   * "title=Orders;entry=;entry=;".
   */
  private static String names(Vector rows) {
    StringBuilder sb = new StringBuilder();
    for (Object row : rows) {
      sb.append(((ResultRow) row).getName()).append('=').append(((ResultRow) row).getValue()).append(';');
    }
    return sb.toString();
  }

  /**
   * Returns the message of a ResponseException thrown by doGet, or null when the fetch completes.
   */
  private String error(String path, String prefix) {
    response.setErrorPrefix(prefix);
    try {
      response.doGet(base + path);
    } catch (ResponseException e) {
      return e.getMessage();
    }
    return null;
  }

  @Test
  public void xmlAndJsonResponsesAreReadAndLookedUpByKey() {
    response.doGet(base + "/xml");
    assertTrue(response.hasKey("title"));
    assertFalse(response.hasKey("order"));
    assertEquals("Orders", response.getCachedValue("title"));
    assertEquals("UTF-8", response.getEncoding());
    // The feed's children become rows, and an element with only child elements has an empty value.
    assertEquals("title=Orders;entry=;entry=;", names(response.getRowObjects()));
    // Setting the statement to an element name narrows lookups to that element. The first entry's
    // id attribute and name child then become keys, with the &amp; entity decoded.
    response.setStatement("entry");
    assertEquals("1", response.getCachedValue("id"));
    assertEquals("A & B", response.getCachedValue("name"));
    assertEquals("/feed/entry", response.getMarker());

    response.doGet(base + "/json");
    // JSON members are addressed as paths below a /json root.
    assertTrue(response.hasKey("/json/d/Tags"));
    assertFalse(response.hasKey("/json/d/Price"));
    // With the statement on a JSON member, getLastError gives that member's value with its escaped
    // quotes decoded.
    response.setStatement("/json/d/Name");
    assertEquals("Tea \"green\"", response.getLastError());
    response.setStatement("/json/d");
    assertTrue(response.hasRows());
    assertEquals("ID=7;Name=Tea \"green\";Tags=[\"a\",\"b\"];", names(response.getRowObjects()));
    // After narrowing to /json/d, ID is listed as a row, but a bare key lookup for it gives an
    // empty string.
    assertEquals("", response.getCachedValue("ID"));
  }

  @Test
  public void errorElementThrowsItsText() {
    assertEquals("Resource not found.", error("/xmlerror", "/error/message"));
    assertEquals("Bad key.", error("/jsonerror", "/json/error/message"));
    // A body with nothing at the prefix path throws nothing. An empty prefix turns the check off,
    // so the error document stays readable as ordinary keys.
    assertEquals(null, error("/xml", "/error/message"));
    assertEquals(null, error("/xmlerror", ""));
    assertEquals("1", response.getCachedValue("code"));
  }

  @Test
  public void plainTextIsKeptRawUntilParsedAsJson() {
    assertEquals(null, error("/text", "/json/error/message"));
    assertEquals("{\"error\":{\"message\":\"Kept.\"}}", response.getContent());
    assertFalse(response.hasKey("/json/error"));
    try {
      response.config("ParseJSON=true");
      fail("no error");
    } catch (ResponseException e) {
      assertEquals("Kept.", e.getMessage());
    }
    response.config("From=ops@example.org");
    assertEquals("ops@example.org", response.config("From"));
  }

  @Test
  public void ownerReceivesTheEvents() {
    response.doGet(base + "/xml");
    String log = events.toString();
    assertTrue(log, log.contains("fireConnected[127.0.0.1, 0, Connected]"));
    assertTrue(log, log.contains("fireResponse[HTTP/1.1, 200, OK]"));
    assertTrue(log, log.contains("fireHeader[Set-cookie, sid=42; Path=/]"));
    assertTrue(log, log.contains("fireCookie[sid, 42, -1, null, /, false]"));
    // The newline in the expected text checks order: the namespace event comes directly before the
    // root element starts.
    assertTrue(log, log.contains("fireNamespace[, http://www.w3.org/2005/Atom]\nfireStartElement[, feed, feed, false]"));
    assertTrue(log, log.contains("fireText[A & B]\nfireEndElement[, name, name, false]"));
    assertTrue(log, log.endsWith("onComplete[]\n"));

    events.setLength(0);
    // With delegate set to a plain Object, the JSON fetch still logs element and text events but
    // no header or cookie events.
    response.delegate = new Object();
    response.doGet(base + "/json");
    log = events.toString();
    assertFalse(log, log.contains("fireHeader") || log.contains("fireCookie"));
    assertTrue(log, log.contains("fireStartElement[, ID, ID, false]\nfireText[7]"));

    events.setLength(0);
    // Both calls go straight to the listener, one event each, in call order.
    response.onInfo("i");
    response.onNotice("n");
    assertEquals("onInfo[i]\nonNotice[n]\n", events.toString());
  }
}
