/*
 * Checks the exact wire form of requests by pointing operations at a JDK HttpServer on a free
 * local port. The server records the method, path, headers and body of each request and replies
 * with the canned answer set last. Each test first calls answer, then runs an operation through
 * WriteOperationsTest.run, then inspects the static fields the handler filled. These fields are
 * overwritten on every request, so a test reads them right after the request it checks. The add
 * helper supplies fixed date, time and complex-type properties that the add tests extend.
 */
package belvomex.odataops;

import static belvomex.odataops.WriteOperationsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ValdaLia.DataRow;
import ValdaLia.FormatterContext;

/** Requests the operations send, recorded by a local server that answers with a canned response. */
public class RecordedRequestTest {
  private static HttpServer server;
  private static String url;
  private static String method, path, body;
  /**
   * Header names are compared without regard to case, so a lookup works whatever case the client
   * sent; only each header's first value is kept.
   */
  private static Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private static int status;
  /**
   * Header name and value pairs followed by the body as the last element; answer must be called
   * before any request, or the handler reads null.
   */
  private static String[] answer;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port, which is read back below to build url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      method = exchange.getRequestMethod();
      path = exchange.getRequestURI().toString();
      headers.clear();
      exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
      body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // The bound stops before the last element, so the body is never taken as a header; with only
      // a body the loop does not run at all.
      for (int i = 0; i + 1 < answer.length - 1; i += 2) {
        exchange.getResponseHeaders().add(answer[i], answer[i + 1]);
      }
      byte[] data = answer[answer.length - 1].getBytes(StandardCharsets.UTF_8);
      // HttpServer takes -1 as "no body", which an empty last element selects for the 204 replies.
      exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
      exchange.getResponseBody().write(data);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/";
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  /** The next response: status, header name and value pairs, then the body. */
  private static void answer(int code, String... response) {
    status = code;
    answer = response;
  }

  private static List<DataRow> add(String... more) throws Exception {
    // Inputs ending in # are appended as repeated values, so the names, values and types line up
    // by position; the type Sample.Address.Edm.String marks City as a member of the Address
    // complex property.
    String[] inputs = {"url=" + url, "entityset=Customers", "entityname=Customer", "schemanamespace=Sample",
        "propertyname#=Since", "propertyvalue#=2024-05-06T07:08:09", "propertytype#=Edm.DateTimeOffset",
        "propertyname#=Day", "propertyvalue#=2024-05-06", "propertytype#=Edm.Date",
        "propertyname#=At", "propertyvalue#=07:08:09", "propertytype#=Edm.TimeOfDay",
        "propertyname#=Address.City", "propertyvalue#=Porto", "propertytype#=Sample.Address.Edm.String"};
    List<String> all = new ArrayList<>(List.of(inputs));
    all.addAll(List.of(more));
    // Extra inputs are added after the fixed ones, so an extra triple becomes the fifth property.
    return run("odataAdd", all.toArray(new String[0]));
  }

  @Test
  public void addSendsJsonAt40() throws Exception {
    // A 204 reply has no body, so the created entity's id and etag must come from the
    // OData-EntityId and ETag headers.
    answer(204, "OData-EntityId", url + "Customers(5)", "ETag", "W/\"1\"", "");
    List<DataRow> rows = add("odataversion=4.0", "format=json");
    assertEquals("POST /svc/Customers", method + " " + path);
    assertEquals("application/json", headers.get("Content-Type"));
    assertEquals("4.0", headers.get("OData-MaxVersion"));
    // At 4.0 the JSON body names the type with @odata.type, writes a DateTimeOffset with a Z
    // suffix, and nests Address.City into an Address object.
    assertTrue(body, body.startsWith("{\r\n  \"@odata.type\": \"#Sample.Customer\",\r\n"));
    assertTrue(body, body.contains("  \"Since\": \"2024-05-06T07:08:09Z\"") && body.contains("  \"Day\": \"2024-05-06\"")
        && body.contains("  \"At\": \"07:08:09\"") && body.contains("  \"Address\": {\r\n    \"City\": \"Porto\"\r\n  }"));
    assertEquals(url + "Customers(5)", rows.get(0).getValue("entry:id"));
    assertEquals("W/\"1\"", rows.get(0).getValue("entry:entry@etag"));
  }

  @Test
  public void addFormatsDatesAndNullsInAtom() throws Exception {
    answer(204, "OData-EntityId", url + "Customers(6)", "");
    // The added property has an empty value, which must go out as an m:null element.
    add("propertyname#=Left", "propertyvalue#=", "propertytype#=Edm.DateTime");
    // Without a format input the body is Atom XML.
    assertEquals("application/atom+xml", headers.get("Content-Type"));
    assertTrue(body, body.contains("<d:Since m:type=\"Edm.DateTimeOffset\">2024-05-06T07:08:09Z</d:Since>")
        && body.contains("<d:Day m:type=\"Edm.Date\">2024-05-06</d:Day>")
        && body.contains("<d:At m:type=\"Edm.TimeOfDay\">07:08:09</d:At>")
        && body.contains("<d:Left m:null=\"true\"/>")
        && body.contains("<d:Address m:type=\"Sample.Address\">\r\n        <d:City m:type=\"Edm.String\">Porto</d:City>"));
  }

  @Test
  public void updateEncodesTheIdInTheAtomEntry() throws Exception {
    answer(204, "");
    // The id contains an ampersand, which must be escaped as &amp; inside the Atom id element.
    run("odataUpdateRow", "id=" + url + "Customers(1)?a=1&b=2", "entityname=Customer", "schemanamespace=Sample",
        "propertyname#=Age", "propertyvalue#=30", "propertytype#=Edm.Int32");
    assertTrue(body, body.contains("<id>" + url + "Customers(1)?a=1&amp;b=2</id>"));
  }

  @Test
  public void batchAt40ContinuesOnError() throws Exception {
    // Multipart reply with boundary b: the first part is a 404 with a JSON error and the second a
    // 204, and each part should yield one row.
    answer(200, "Content-Type", "multipart/mixed; boundary=b",
        "--b\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 404 Not Found\r\nContent-Type: application/json\r\n\r\n"
            + "{\"error\":{\"code\":\"\",\"message\":\"No such order\"}}\r\n"
            + "--b\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 204 No Content\r\n\r\n\r\n--b--\r\n");
    // batchid sets the boundary named in the Content-Type, and continueonerror at 4.0 goes out as
    // a Prefer header.
    List<DataRow> rows = run("odataExecuteBatch", "url=" + url, "batchid=x", "postdata=--batch_x--",
        "odataversion=4.0", "continueonerror=true");
    assertEquals("POST /svc/$batch", method + " " + path);
    assertEquals("multipart/mixed; boundary=batch_x", headers.get("Content-Type"));
    assertEquals("odata.continue-on-error=\"true\"", headers.get("Prefer"));
    assertEquals(2, rows.size());
    // The failed part becomes a row carrying its message, with the same prefix used for
    // whole-request errors, instead of failing the operation.
    assertEquals("Server reported error: No such order", rows.get(0).getValue("error_message"));
    assertEquals("true", rows.get(1).getValue("success"));
  }

  @Test
  public void tokenGoesOutAsBearerOrOAuthSignature() throws Exception {
    answer(200, "Content-Type", "application/xml", "<links xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">"
        + "<uri>" + url + "Orders(1)</uri></links>");
    // A token without any client credentials is sent as a Bearer Authorization header.
    run("odataListAssociations", "sourceid=" + url + "Customers(1)", "destinationentityset=Orders", "token=abc");
    assertEquals("GET", method);
    assertEquals("Bearer abc", headers.get("Authorization"));

    answer(204, "");
    // With a consumer key and both secrets, the token instead signs an OAuth 1.0 request; the
    // signature base below shows the delete going out as POST.
    run("odataDeleteRow", "id=" + url + "Customers(1)", "customurlparams=b=x%20y&a1=2&a=1", "token=tok",
        "token_secret=ts", "client_id=cid", "client_secret=cs", "version=1.0");
    String auth = headers.get("Authorization");
    assertTrue(auth, auth.startsWith("OAuth "));
    // The query parameters, still percent-encoded as in the URL, join the oauth_ parameters from
    // the header, and the TreeMap sorts them all by name for the base string.
    Map<String, String> p = new TreeMap<>(Map.of("a", "1", "a1", "2", "b", "x%20y"));
    // Picks out each name="value" pair in the OAuth header.
    Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
    while (m.find()) {
      p.put(m.group(1), m.group(2));
    }
    assertEquals("cid", p.get("oauth_consumer_key"));
    assertEquals("tok", p.get("oauth_token"));
    // The signature is taken out so it is not part of its own base string, then percent-decoded
    // back to Base64.
    String signature = URLDecoder.decode(p.remove("oauth_signature"), StandardCharsets.UTF_8);
    StringBuilder params = new StringBuilder();
    p.forEach((k, v) -> params.append(params.length() > 0 ? "&" : "").append(k).append('=').append(v));
    // Base string: method, encoded URL without query, and encoded sorted parameters, joined by
    // '&'.
    String text = "POST&" + FormatterContext.urlEncode(url + "Customers(1)") + "&"
        + FormatterContext.urlEncode(params.toString());
    Mac mac = Mac.getInstance("HmacSHA1");
    // The HMAC-SHA1 key is the client secret and the token secret joined by '&'.
    mac.init(new SecretKeySpec("cs&ts".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))), signature);
  }
}
