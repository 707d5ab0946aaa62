/*
 * Runs table-level operations end to end against the sample OData service and checks the rows each
 * one pushes or the RSBException it throws. A second local HttpServer is started once before all
 * tests and stopped after them. It serves fixed answers for cases the sample service does not
 * cover: a service document with no collections, a token JSON, metadata with two collection
 * navigations, and a CSRF endpoint. The run helpers turn "name=value" arguments into operation
 * inputs or into values on items such as _connection and _query in the host's item store, and
 * collect each pushed row through ItemAdapter. failure turns an expected exception into a return
 * value, so one assertion can check its code or message.
 */
package belvomex.odataadoops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ValdaLia.DataRow;
import ValdaLia.ItemAdapter;
import ValdaLia.ScriptLibrary;
import ValdaLia.ServiceContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import sample.SampleService;

public class TableOperationsTest {
  /**
   * Base URL of the sample service; tests append entity set names straight onto it, as in url +
   * "Customers".
   */
  private static String url;
  /**
   * Base URL of the local stub server, built from the port the OS assigned when it bound.
   */
  private static String other;
  private static HttpServer server;

  @BeforeClass
  public static void start() throws Exception {
    url = SampleService.start();
    // Port 0 lets the OS choose a free port, and a backlog of 0 leaves the queue length to the
    // system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A workspace with no collections, which the connection test expects to end in code 500.
    serve("/empty/", "application/atomsvc+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><service xmlns="
        + "\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><workspace><atom:title>Default"
        + "</atom:title></workspace></service>");
    // The OAuth test reads this body back as token "T-1" with expires_in 3600.
    serve("/token", "application/json", "{\"access_token\":\"T-1\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    // People with a collection navigation Lines (to Items) and Friends (to People).
    serve("/nav/$metadata", "application/xml", "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\"><edmx:DataServices>"
        + "<Schema Namespace=\"N\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\"><EntityType Name=\"P\"><Key><PropertyRef Name=\"Id\"/></Key>"
        + "<Property Name=\"Id\" Type=\"Edm.Int32\"/><NavigationProperty Name=\"Lines\" Relationship=\"N.L\" FromRole=\"P\" ToRole=\"L\"/>"
        + "<NavigationProperty Name=\"Friends\" Relationship=\"N.F\" FromRole=\"P\" ToRole=\"F\"/></EntityType><EntityType Name=\"I\"><Key>"
        + "<PropertyRef Name=\"Id\"/></Key><Property Name=\"Id\" Type=\"Edm.Int32\"/></EntityType><Association Name=\"L\"><End Role=\"P\" Type=\"N.P\""
        + " Multiplicity=\"1\"/><End Role=\"L\" Type=\"N.I\" Multiplicity=\"*\"/></Association><Association Name=\"F\"><End Role=\"P\" Type=\"N.P\""
        + " Multiplicity=\"*\"/><End Role=\"F\" Type=\"N.P\" Multiplicity=\"*\"/></Association><EntityContainer Name=\"C\" m:IsDefaultEntityContainer="
        + "\"true\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><EntitySet Name=\"People\" EntityType=\"N.P\"/>"
        + "<EntitySet Name=\"Items\" EntityType=\"N.I\"/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>");
    // Answers "tok42" only when the request carries x-csrf-token: Fetch, and "none" otherwise; it
    // sets a session cookie on every answer and replies 200 with no body (length -1).
    server.createContext("/sap/", exchange -> {
      exchange.getResponseHeaders().add("X-CSRF-Token", "Fetch".equals(exchange.getRequestHeaders().getFirst("x-csrf-token")) ? "tok42" : "none");
      exchange.getResponseHeaders().add("Set-Cookie", "SAP_SESSIONID=abc; path=/; HttpOnly");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    other = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * Registers a handler that answers every request under path with status 200, the given
   * Content-Type and the body as UTF-8; the declared length is the byte count, so multi-byte
   * characters stay correct.
   */
  private static void serve(String path, String type, String body) {
    server.createContext(path, exchange -> {
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", type);
      exchange.sendResponseHeaders(200, data.length);
      exchange.getResponseBody().write(data);
      exchange.close();
    });
  }

  @AfterClass
  public static void stop() {
    // A delay of 0 closes the server at once without waiting for open exchanges.
    server.stop(0);
  }

  // Runs the operation through the host with name=value inputs; _connection.url is the service's
  // unless the arguments set it.
  private static List<DataRow> run(ServiceContext host, String op, String... args) throws RSBException {
    RSBItem input = host.createItem();
    // The url is set before the arguments are read, so a "_connection.url=" argument replaces it
    // for this call.
    host.getItemStore().getItem("_connection").setValue("url", url);
    for (String a : args) {
      // The split is at the first '=', so a value may itself hold '=':
      // "_connection.OAuthParams=scope=read,state=a=b" gives the value "scope=read,state=a=b";
      // every argument must contain '='.
      String name = a.substring(0, a.indexOf('=')), value = a.substring(a.indexOf('=') + 1);
      // A leading '_' addresses an item by the text before the first dot, so "_query.limit=2" sets
      // limit to 2 on the _query item; such names need a dot.
      if (name.startsWith("_")) {
        host.getItemStore().getItem(name.substring(0, name.indexOf('.'))).setValue(name.substring(name.indexOf('.') + 1), value);
      } else {
        input.setAttr(name, value);
      }
    }
    List<DataRow> rows = new ArrayList<>();
    // Each pushed item is cast to ItemAdapter, and its DataRow is kept in push order.
    host.call(op, input, item -> rows.add(((ItemAdapter) item).getRow()));
    return rows;
  }

  private static List<DataRow> run(String op, String... args) throws RSBException {
    // A fresh context per call, so no token, cookie or setting carries over from an earlier call.
    return run(new ServiceContext(), op, args);
  }

  /**
   * Returns the exception from the operation; if none is thrown, fail raises an AssertionError, so
   * the null return is never reached.
   */
  private static RSBException failure(String op, String... args) {
    try {
      run(op, args);
    } catch (RSBException e) {
      return e;
    }
    fail(op + " did not fail");
    return null;
  }

  /**
   * Returns attr from the first row whose ColumnName equals name, or null when no row matches.
   */
  private static String column(List<DataRow> rows, String name, String attr) {
    for (DataRow r : rows) {
      if (r.getValue("ColumnName").equals(name)) {
        return r.getValue(attr);
      }
    }
    return null;
  }

  @Test
  public void testConnectionPassesOnTheServiceAndFailsOnAnEmptyAnswer() throws Exception {
    // Against the sample service the test operation succeeds with no rows; against the stub's
    // empty service document it fails.
    assertEquals(0, run("odataadoTestConnection", "operationname=odataListEntities", "prefix=odata").size());
    RSBException e = failure("odataadoTestConnection", "operationname=odataListEntities", "prefix=odata", "_connection.url=" + other + "/empty/");
    assertEquals("500", e.getCode());
    assertEquals("Response from the server could not be understood.", e.getMessage());
  }

  @Test
  public void listEntitiesAndTables() throws Exception {
    // The sample service exposes two entity sets, Customers and then Orders.
    List<DataRow> rows = run("odataadoListEntities");
    assertEquals(2, rows.size());
    assertEquals("Customers|" + url + "Customers|EntitySet", rows.get(0).getValue("name") + "|" + rows.get(0).getValue("href") + "|" + rows.get(0).getValue("kind"));
    assertEquals("Orders", rows.get(1).getValue("name"));

    // The filter "orders" matches the set Orders, so the name match here does not depend on case.
    rows = run("odataadoGetTables", "tablename=orders");
    assertEquals(1, rows.size());
    assertEquals("Orders|" + url + "Orders|EntitySet", rows.get(0).getValue("TableName") + "|" + rows.get(0).getValue("TableHref") + "|" + rows.get(0).getValue("TableKind"));

    // With Tables set, each listed name yields a row and the space after the comma is dropped; the
    // Orders row carries no TableHref value, so its count is 0.
    rows = run("odataadoGetTables", "_connection.Tables=Customers, Orders");
    assertEquals(2, rows.size());
    assertEquals("Orders", rows.get(1).getValue("TableName"));
    assertEquals(0, rows.get(1).getCount("TableHref"));
  }

  @Test
  public void tableColumns() throws Exception {
    // useetags adds the Etag column right after Id, and the Extra pseudocolumn comes last.
    List<DataRow> rows = run("odataadoGetTableColumns", "query:table=Customers", "_connection.useidurl=true", "_connection.useetags=true",
        "_connection.pseudocolumns=Extra");
    assertEquals("Id", rows.get(0).getValue("ColumnName"));
    assertEquals("true", rows.get(0).getValue("IsKey"));
    assertEquals("Etag", rows.get(1).getValue("ColumnName"));
    assertEquals("Extra", rows.get(rows.size() - 1).getValue("ColumnName"));
    // With useidurl, Id leads as the key while the key property Id2 is reported as an int that is
    // not the key but is marked internal.
    assertEquals("int|false|true", column(rows, "Id2", "SystemDataType") + "|" + column(rows, "Id2", "IsKey") + "|" + column(rows, "Id2", "other:internalkey"));
    assertEquals("datetime", column(rows, "Since", "SystemDataType"));
    assertEquals("decimal", column(rows, "Balance", "SystemDataType"));
    assertEquals("boolean", column(rows, "Active", "SystemDataType"));
    // The complex property Address.City is flattened to Address_City and keeps its dotted internal
    // name and its qualified type.
    assertEquals("Address.City|Sample.Address.Edm.String", column(rows, "Address_City", "other:int_ColumnName") + "|" + column(rows, "Address_City", "other:DataSourceDataType"));
    // Navigation, version and entity metadata ride on the first row; a Customer has many Orders,
    // and the detected version is 3.0.
    assertEquals("Orders|Orders|true|3.0|Customer|Sample", rows.get(0).getValue("navtables") + "|" + rows.get(0).getValue("navtargets") + "|"
        + rows.get(0).getValue("naviscollection") + "|" + rows.get(0).getValue("detected_odata_version") + "|" + rows.get(0).getValue("EntityName") + "|" + rows.get(0).getValue("SchemaNamespace"));

    // "*=*" appends Filter and then DirectURL as the last two columns, and odataversion=2.0 is
    // reported back as the detected version.
    rows = run("odataadoGetTableColumns", "query:table=Orders", "_connection.pseudocolumns=*=*", "_connection.odataversion=2.0");
    assertEquals("Id", rows.get(0).getValue("ColumnName"));
    assertEquals("true", rows.get(0).getValue("IsKey"));
    assertEquals("Filter", rows.get(rows.size() - 2).getValue("ColumnName"));
    assertEquals("DirectURL", rows.get(rows.size() - 1).getValue("ColumnName"));
    assertEquals("Customers|Customer|false|2.0", rows.get(0).getValue("navtables") + "|" + rows.get(0).getValue("navtargets") + "|"
        + rows.get(0).getValue("naviscollection") + "|" + rows.get(0).getValue("detected_odata_version"));
  }

  @Test
  public void searchRowsPagesIdsAndDirectUrls() throws Exception {
    // Offset 1 skips the first customer, and limit 2 keeps the next two: Bob and Carla.
    List<DataRow> rows = run("odataadoExecuteSearch", "_query.table=Customers", "_query.limit=2", "_query.offset=1");
    assertEquals(2, rows.size());
    assertEquals(url + "Customers(2)|Bob Baker|Oxford", rows.get(0).getValue("id") + "|" + rows.get(0).getValue("Name") + "|" + rows.get(0).getValue("Address_City"));
    assertEquals("Carla Cruz", rows.get(1).getValue("Name"));

    // Builds a one-entry feed by hand and adds a next link before </feed>; with inlinedata the
    // operation parses this text and reports the link as rows@next.
    String feed = new String(new URL(url + "Customers?$top=1").openStream().readAllBytes(), StandardCharsets.UTF_8)
        .replace("</feed>", "<link rel=\"next\" href=\"" + url + "Customers?$skip=1\"/></feed>");
    rows = run("odataadoExecuteSearch", "_query.table=Customers", "inlinedata=" + feed);
    assertEquals(1, rows.size());
    String next = rows.get(0).getValue("rows@next");
    assertEquals(url + "Customers?$skip=1", next);
    // Passing the link back as rows@next resumes at $skip=1, which returns the remaining two
    // customers.
    rows = run("odataadoExecuteSearch", "_query.table=Customers", "rows@next=" + next);
    assertEquals("Bob Baker,Carla Cruz", rows.get(0).getValue("Name") + "," + rows.get(1).getValue("Name"));
    // With the count prefix "1|" and limit 2, only one more row comes back from the same page.
    rows = run("odataadoExecuteSearch", "_query.table=Customers", "_query.limit=2", "rows@next=1|" + next);
    assertEquals(1, rows.size());

    // An id URL fetches that single entity, here customer 3.
    rows = run("odataadoExecuteSearch", "_query.table=Customers", "id=" + url + "Customers(3)");
    assertEquals(1, rows.size());
    assertEquals("Lisbon", rows.get(0).getValue("Address_City"));
    // A direct URL is requested as given, so its filter Quantity gt 2 picks Widget and Gizmo.
    rows = run("odataadoExecuteSearch", "_query.table=Orders", "directurl=" + url + "Orders?$filter=Quantity%20gt%202");
    assertEquals("Widget,Gizmo", rows.get(0).getValue("Product") + "," + rows.get(1).getValue("Product"));

    // A customer URL scopes Orders to that customer's orders, and the trailing slash is accepted;
    // an Orders entity URL has no relation to Orders, and a set URL without a key is not an Id.
    rows = run("odataadoExecuteSearch", "_query.table=Orders", "_connection.navigatefromurl=" + url + "Customers(1)/");
    assertEquals("Widget,Gadget", rows.get(0).getValue("Product") + "," + rows.get(1).getValue("Product"));
    assertEquals("Unable to find a relationship between the Orders and the supplied data URL. Please select data from a related table or remove the data URL from the connection.",
        failure("odataadoExecuteSearch", "_query.table=Orders", "_connection.navigatefromurl=" + url + "Orders(12)").getMessage());
    assertEquals("Unable to recognize the NavigateFromUrl as a valid Id. Please specify a valid Id of an entity in the OData source.",
        failure("odataadoExecuteSearch", "_query.table=Orders", "_connection.navigatefromurl=" + url + "Customers").getMessage());
  }

  @Test
  public void searchJoinsEachCustomerWithItsInlinedOrders() throws Exception {
    // The sample service inlines an expanded navigation only when $select names it.
    List<DataRow> rows = run("odataadoExecuteSearch", "_query.table=Customers", "_query.limit=2", "_query.ODataSelect=Id,Name,Orders",
        "_query.ODataExpand=Orders", "_query.ODataJoinedTables=Orders");
    // Output columns take the table name as a prefix, id holds the entity URL and Id2 the key
    // value, and each customer is repeated once per inlined order.
    assertEquals(url + "Customers(1)|1|" + url + "Orders(10)|10", rows.get(0).getValue("Customers_id") + "|"
        + rows.get(0).getValue("Customers_Id2") + "|" + rows.get(0).getValue("Orders_id") + "|" + rows.get(0).getValue("Orders_Id2"));
    StringBuilder joined = new StringBuilder();
    for (DataRow r : rows) {
      joined.append(r.getValue("Customers_Name") + ":" + r.getValue("Orders_Product") + ",");
    }
    // Limit 2 gives three rows, because Alice has two orders and Bob has one.
    assertEquals("Alice Archer:Widget,Alice Archer:Gadget,Bob Baker:Gizmo,", joined.toString());
  }

  @Test
  public void searchJoinsACollectionNamedApartFromItsTableWhenAnotherInlineIsEmpty() throws Exception {
    // The stub metadata maps Lines to the Items set; the inline JSON gives person 1 two lines and
    // an empty Friends list.
    List<DataRow> rows = run("odataadoExecuteSearch", "_connection.url=" + other + "/nav/", "_connection.Tables=People", "_connection.dataformat=json",
        "_query.table=People", "_query.ODataExpand=Lines,Friends", "_query.ODataJoinedTables=Items", "inlinedata={\"d\":{\"results\":[{\"Id\":1,"
        + "\"Lines\":{\"results\":[{\"Id\":7},{\"Id\":8}]},\"Friends\":{\"results\":[]}}]}}");
    // The empty Friends list does not drop the rows, so person 1 joins with both items.
    assertEquals(2, rows.size());
    assertEquals("1:7,1:8", rows.get(0).getValue("People_Id") + ":" + rows.get(0).getValue("Items_Id") + "," + rows.get(1).getValue("People_Id") + ":" + rows.get(1).getValue("Items_Id"));
  }

  @Test
  public void executeOperationCopiesAssociationRowsWhole() throws Exception {
    // Lists the two Orders linked to customer 1; an odataSearch by id URL is then run through the
    // same wrapper.
    List<DataRow> rows = run("odataadoExecuteOperation", "operationname=odataListAssociations", "_query.table=Customers",
        "sourceid=" + url + "Customers(1)", "destinationentityset=Orders");
    assertEquals(2, rows.size());
    assertEquals(url + "Orders(11)", rows.get(1).getValue("id"));
    rows = run("odataadoExecuteOperation", "operationname=odataSearch", "_query.table=Orders", "url=" + url + "Orders(12)", "urltype=id");
    assertEquals("Gizmo", rows.get(0).getValue("Product"));
  }

  @Test
  public void executeOAuthChecksTheSettingsThenRunsTheSignIn() throws Exception {
    // The settings are checked in order: the request-token URL first when OAuth 1.0 is chosen,
    // then the access-token URL, then the client id and secret together.
    assertEquals("The OAuthRequestTokenURL must be specified when using OAuth version 1.0.",
        failure("odataadoExecuteOAuth", "operationname=oauthGetAccessToken", "_connection.OAuthVersion=1.0").getMessage());
    assertEquals("The OAuthAccessTokenURL must be specified.", failure("odataadoExecuteOAuth", "operationname=oauthGetAccessToken").getMessage());
    assertEquals("The OAuthClientId and OAuthClientSecret values must be specified.",
        failure("odataadoExecuteOAuth", "operationname=oauthGetAccessToken", "_connection.OAuthAccessTokenUrl=" + other + "/token",
            "_connection.OAuthClientId=c").getMessage());

    // OAuthParams splits on commas and then at each pair's first '=', so state gets the value
    // "a=b", which appears URL-encoded as a%3Db at the end of the authorization URL.
    String[] settings = {"_connection.OAuthAccessTokenUrl=" + other + "/token", "_connection.OAuthClientId=c", "_connection.OAuthClientSecret=s",
        "_connection.OAuthAuthorizationUrl=" + other + "/authorize", "_connection.OAuthParams=scope=read,state=a=b"};
    List<DataRow> rows = run(new ServiceContext(), "odataadoExecuteOAuth", append(settings, "operationname=oauthGetAccessToken", "grant_type=client"));
    // The stub's access_token is returned both as access_token and as token.
    assertEquals("T-1|T-1|3600", rows.get(0).getValue("token") + "|" + rows.get(0).getValue("access_token") + "|" + rows.get(0).getValue("expires_in"));
    rows = run(new ServiceContext(), "odataadoExecuteOAuth", append(settings, "operationname=oauthGetUserAuthorizationURL"));
    assertTrue(rows.get(0).getValue("url"), rows.get(0).getValue("url").endsWith("&scope=read&state=a%3Db"));
  }

  /**
   * Returns a new array holding a's entries followed by b's; a itself is not changed.
   */
  private static String[] append(String[] a, String... b) {
    String[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  @Test
  public void csrfTokenIsKeptAndSentByTheNextOperation() throws Exception {
    // Both calls share one host, so the token and cookie from the first call reach the second.
    ServiceContext host = new ServiceContext();
    List<DataRow> rows = run(host, "odataadoGetSAPCSRFToken", "url=" + other + "/sap/");
    // Token and cookie come back as whole header lines, while success is the text "True".
    assertEquals("True|x-csrf-token: tok42|Cookie: SAP_SESSIONID=abc", rows.get(0).getValue("success") + "|" + rows.get(0).getValue("csrftoken") + "|" + rows.get(0).getValue("cookie"));
    run(host, "odataadoListEntities", "_connection.CustomHeaders=X-Extra: 1");
    // Header names are compared in lower case because their case on the wire can vary.
    String request = SampleService.lastRequest.toLowerCase();
    assertTrue(request, request.contains("x-csrf-token: tok42") && request.contains("cookie: sap_sessionid=abc") && request.contains("x-extra: 1"));

    // The secure endpoint with these credentials reports "False" rather than throwing.
    assertEquals("False", run("odataadoGetSAPCSRFToken", "url=" + url.replace("odata.svc", "secure.svc"), "_connection.user=sample",
        "_connection.password=secret").get(0).getValue("success"));
  }

  @Test
  public void connectionSettingsRules() throws Exception {
    String refusal = "The Community Edition of this software does not support security features like SSL, NTLM authentication, etc. Please purchase the full version to use these features.";
    // An https URL, NTLM and a Kerberos SPN are each refused with the same code and message before
    // any request is sent, while Basic passes.
    for (String setting : new String[] {"_connection.url=https://127.0.0.1/", "_connection.authscheme=NTLM", "_connection.kerberosspn=HTTP/host"}) {
      RSBException e = failure("odataadoListEntities", setting);
      assertEquals(setting, "CommunityEdition|" + refusal, e.getCode() + "|" + e.getMessage());
    }
    assertEquals(2, run("odataadoListEntities", "_connection.authscheme=Basic").size());

    // By default the request asks for MaxDataServiceVersion 3.0; AUTO uses the stored detected
    // version 4.0 and sends OData-MaxVersion, and an explicit 3.0 takes precedence over the stored
    // value.
    run("odataadoListEntities");
    assertTrue(SampleService.lastRequest.contains("MaxDataServiceVersion: 3.0"));
    run("odataadoListEntities", "_connection.odataversion=AUTO", "_connection._persist_detectedodataversion=4.0");
    assertTrue(SampleService.lastRequest.contains("OData-MaxVersion: 4.0"));
    run("odataadoListEntities", "_connection.odataversion=3.0", "_connection._persist_detectedodataversion=4.0");
    assertTrue(SampleService.lastRequest.contains("MaxDataServiceVersion: 3.0"));

    // A pair with nothing after its '=' is rejected.
    assertEquals("Invalid parameter. Please enter both a parameter name and value in the format paramname=value.",
        failure("odataadoListEntities", "_connection.OAuthParams=scope=read,state=").getMessage());
  }

  @Test
  public void scriptLibraryFindsScriptsByName() throws Exception {
    // The default library holds 12 scripts; the empty name and an unknown name give null, and
    // another catalog holds none.
    ScriptLibrary library = ScriptLibrary.getDefault();
    assertEquals(12, library.getScriptNames().length);
    assertTrue(library.getScript("sys_tables.rsd").contains("odataadoListEntities"));
    assertTrue(library.hasScript("GetSapCsrfToken.rsb"));
    assertNull(library.getScript(""));
    assertNull(library.getScript("NONE.RSD"));
    assertEquals(0, ScriptLibrary.forCatalog("Other").getScriptNames().length);
  }
}
