/*
 * Drives the read operations end to end against a sample service that is started once for the
 * class. Each test builds an input item from name and value pairs and runs an operation by name
 * through a fresh ServiceContext. It then checks the returned items and, through
 * SampleService.lastRequest, the request the service received. Because lastRequest holds only the
 * most recent request, each request-line check must come right after the run it means to check.
 * The error helper turns an RSBException into its message so that failures can be compared as
 * text. A last test parses every operation's info description as XML.
 */
package belvomex.odataops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import ValdaLia.DataRow;
import ValdaLia.ItemAdapter;
import ValdaLia.ServiceContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBOperation;
import sample.SampleService;

/** The read operations run by name through the host against the sample service. */
public class ODataOperationsTest {
  /**
   * Base URL of the sample service, ending in '/', set once by startService; every test builds its
   * inputs from it.
   */
  private static String url;

  @BeforeClass
  public static void startService() throws Exception {
    // Each start call builds a new server with its own seeded data, so writes made by other test
    // classes do not show here.
    url = SampleService.start();
  }

  /**
   * Inputs alternate name, value, name, value; an odd count makes the loop read one past the end
   * and throw ArrayIndexOutOfBoundsException.
   */
  static RSBItem[] run(String operation, String... inputs) throws RSBException {
    ItemAdapter input = new ItemAdapter(new DataRow());
    for (int i = 0; i < inputs.length; i += 2)
      input.setAttr(inputs[i], inputs[i + 1]);
    return new ServiceContext().getFeed(operation, input);
  }

  /**
   * Returns the message of the RSBException the operation throws; if the run succeeds, fail throws
   * an AssertionError, so the return null is never reached.
   */
  static String error(String operation, String... inputs) {
    try {
      run(operation, inputs);
    } catch (RSBException e) {
      return e.getMessage();
    }
    fail("no error");
    return null;
  }

  @Test
  public void searchQueriesAnEntitySet() throws Exception {
    // Every query option is set so the request line below can be checked in full: InlineCount
    // becomes $inlinecount=allpages first, then filter, orderby, skip, top and expand follow, with
    // spaces sent as %20.
    RSBItem[] items = run("odataSearch", "url", url, "urltype", "search", "entityset", "Customers",
        "filter", "Age gt 30", "orderby", "Name desc", "skip", "1", "top", "5", "expand", "Orders", "count", "InlineCount");
    assertTrue(SampleService.lastRequest.startsWith("GET /odata.svc/Customers?$inlinecount=allpages"
        + "&$filter=Age%20gt%2030&$orderby=Name%20desc&$skip=1&$top=5&$expand=Orders\n"));
    assertEquals(1, items.length);
    assertEquals(url + "Customers(1)", items[0].getAttr("entry:id"));
    assertEquals("Alice Archer", items[0].getAttr("properties:Name"));
    // Age gt 30 matches customers 1 and 2, Name desc puts customer 2 first, and skip 1 leaves one
    // item; the count is still 2, the total before paging.
    assertEquals("2", items[0].getAttr("odata:count"));
    // The expanded orders arrive as one attribute holding the inline feed's XML text, so the check
    // looks for the product elements inside it.
    String orders = items[0].getAttr("odata:InlineOrders");
    assertTrue(orders, orders.contains("<d:Product>Widget</d:Product>") && orders.contains("<d:Product>Gadget</d:Product>"));

    // CountOnly asks only for the number of Orders; four are seeded, and the count is read from
    // the first item.
    assertEquals("4", run("odataSearch", "url", url, "urltype", "search", "entityset", "Orders", "count", "CountOnly")[0].getAttr("odata:count"));
    // With urltype id the url is the entity's own address, and the complex member Address.City
    // comes back flattened as properties:Address_City.
    items = run("odataSearch", "url", url + "Customers(3)", "urltype", "id");
    assertEquals("Lisbon", items[0].getAttr("properties:Address_City"));
    // directurl replaces url and entityset, here with a navigation path; customer 1 has two
    // orders, and the second is checked.
    items = run("odataSearch", "urltype", "search", "directurl", url + "Customers(1)/Orders", "format", "json");
    assertEquals(2, items.length);
    assertEquals("Gadget", items[1].getAttr("properties:Product"));
    // An unknown entity set makes the server answer with an OData error, whose message the
    // operation prefixes with 'Server reported error: '.
    assertEquals("Server reported error: Could not find an entity set or function import for 'Nothing'.",
        error("odataSearch", "url", url, "urltype", "search", "entityset", "Nothing"));
  }

  @Test
  public void searchReadsInlineData() throws Exception {
    // When data is given, the operation parses that text instead of calling a server; this entry
    // carries an m:etag attribute and an entity-escaped name.
    RSBItem[] items = run("odataSearch", "format", "atom", "data", "<entry xmlns='http://www.w3.org/2005/Atom'"
        + " xmlns:m='m' xmlns:d='d' m:etag='W/&quot;7&quot;'><id>http://h/svc/T(1)</id><content><m:properties>"
        + "<d:Name>A &amp; B</d:Name><d:Note m:null='true'/></m:properties></content></entry>");
    // The m:etag attribute is exposed as entry:entry_etag, with its XML entities resolved.
    assertEquals("W/\"7\"", items[0].getAttr("entry:entry_etag"));
    assertEquals("A & B", items[0].getAttr("properties:Name"));
    // A property marked m:null is left out rather than stored as an empty value, so its attribute
    // count is zero.
    assertEquals(0, items[0].getAttrCount("properties:Note"));

    // Verbose JSON, with the d wrapper and results; baseurl resolves the relative __next link, and
    // expand turns Orders into one inline attribute.
    items = run("odataSearch", "format", "json", "baseurl", "http://h/svc/", "expand", "Orders", "data",
        "{\"d\":{\"results\":[{\"__metadata\":{\"uri\":\"http://h/svc/T(1)\"},\"Name\":\"x\\\"y\",\"Since\":\"\\/Date(1500000000000)\\/\","
        + "\"Orders\":{\"results\":[{\"Id\":7}]}},{\"Name\":\"z\"}],\"__count\":\"2\",\"__next\":\"T?$skiptoken=2\"}}");
    assertEquals(2, items.length);
    assertEquals("http://h/svc/T(1)", items[0].getAttr("entry:id"));
    assertEquals("x\"y", items[0].getAttr("properties:Name"));
    // The /Date(milliseconds)/ form is converted to an ISO instant in UTC.
    assertEquals("2017-07-14T02:40:00Z", items[0].getAttr("properties:Since"));
    assertTrue(items[0].getAttr("odata:InlineOrders").replaceAll("\\s", "").equals("{\"d\":{\"results\":[{\"Id\":7}]}}"));
    // The count and the resolved next-page link are read here from the second, last item.
    assertEquals("2", items[1].getAttr("odata:count"));
    assertEquals("http://h/svc/T?$skiptoken=2", items[1].getAttr("meta:nextpage"));

    // The JSON carries no metadata, so ids are built from tablehref and the key names and types:
    // the Edm.Int64 key gets an l suffix, and the string key is quoted and percent-encoded.
    items = run("odataSearch", "format", "json", "keynames", "Id,Code", "keytypes", "Edm.Int64,Edm.String",
        "tablehref", "http://h/svc/T/", "data", "{\"@odata.count\":2,\"value\":[{\"Id\":42,\"Code\":\"a b\","
        + "\"Tags@odata.type\":\"#Collection(String)\",\"Tags\":[\"t1\",\"t2\"]},{\"Id\":43,\"Code\":\"c\",\"Note\":null}]}");
    assertEquals("http://h/svc/T(Id=42l,Code='a%20b')", items[0].getAttr("entry:id"));
    // A collection-valued property is kept as its JSON array text.
    assertEquals("[\"t1\",\"t2\"]", items[0].getAttr("properties:Tags"));
    assertEquals("http://h/svc/T(Id=43l,Code='c')", items[1].getAttr("entry:id"));
    // A JSON null is dropped, just as m:null is in Atom.
    assertEquals(0, items[1].getAttrCount("properties:Note"));
  }

  @Test
  public void getMetadataAndDescribeEntityReadTheSets() throws Exception {
    // One item per entity set, two here; each item is a row whose property and navigation columns
    // repeat and are read by position.
    RSBItem[] items = run("odataGetMetadata", "url", url);
    assertEquals(2, items.length);
    DataRow customers = ((ItemAdapter) items[0]).getRow();
    assertEquals("Customers", customers.getValue("entityset"));
    assertEquals("Sample.Id", customers.getValue("key"));
    // Complex members are flattened into the property list, and their type joins the complex type
    // name to the member's own type.
    assertEquals("Address.City", customers.getValue("property_name", 3));
    assertEquals("Sample.Address.Edm.String", customers.getValue("property_type", 3));
    assertEquals("true", customers.getValue("property_iskey", 8));
    assertEquals("Orders", customers.getValue("navigationproperty_entityset"));
    assertEquals("true", customers.getValue("navigationproperty_iscollection"));

    // The set name is given in lower case and still finds Orders; the navigation back to Customer
    // has multiplicity one, hence iscollection false.
    items = run("odataDescribeEntity", "url", url, "entityset", "orders");
    assertEquals(1, items.length);
    assertEquals("Order", items[0].getAttr("entityname"));
    assertEquals("Customers", items[0].getAttr("navigationproperty_entityset"));
    assertEquals("false", items[0].getAttr("navigationproperty_iscollection"));
  }

  @Test
  public void listEntitiesReadsTheServiceDocument() throws Exception {
    // The service document lists both sets in order, and each href joins the base URL and the set
    // name.
    RSBItem[] items = run("odataListEntities", "url", url);
    assertEquals(2, items.length);
    assertEquals("Orders", items[1].getAttr("name"));
    assertEquals(url + "Orders", items[1].getAttr("href"));
    assertEquals("EntitySet", items[1].getAttr("kind"));
  }

  @Test
  public void connectionSettingsReachTheServer() throws Exception {
    // The secure path serves the same data but demands basic authentication from
    // SampleService.Servlet.
    String secure = url.replace("odata.svc", "secure.svc");
    assertEquals(2, run("odataListEntities", "url", secure, "authscheme", "BASIC", "user", "sample", "password", "secret").length);
    // A wrong password yields the HTTP status line as the error message, not an OData error body.
    assertEquals("401 Unauthorized", error("odataListEntities", "url", secure, "authscheme", "BASIC", "user", "sample", "password", "x"));

    // customheaders holds CRLF-separated header lines, and customurlparams becomes the query; the
    // server records every header as name, colon, space and value, so X-Other:1 shows as X-Other:
    // 1.
    run("odataGetMetadata", "url", url, "customheaders", "X-Trace: abc\r\nX-Other:1", "customurlparams", "a=b");
    String request = SampleService.lastRequest;
    assertTrue(request, request.startsWith("GET /odata.svc/$metadata?a=b\n") && request.contains("\nX-Trace: abc")
        && request.contains("\nX-Other: 1") && request.contains("\nMaxDataServiceVersion: 3.0"));
    // With odataversion 4.0 the request carries OData-MaxVersion instead of the default
    // MaxDataServiceVersion 3.0.
    run("odataSearch", "url", url, "urltype", "search", "entityset", "Orders", "odataversion", "4.0", "top", "1");
    assertTrue(SampleService.lastRequest.contains("\nOData-MaxVersion: 4.0"));
  }

  @Test
  public void everyOperationDescriptionIsWellFormedXml() throws Exception {
    // Each name is an operation class in this package, built through its no-argument constructor;
    // its info text must parse as XML, and a SAXException fails the test with the class name.
    for (String name : new String[] {"Add", "CreateAssociation", "DeleteRow", "DescribeEntity", "ExecuteBatch",
        "GetMetadata", "ListAssociations", "ListEntities", "RemoveAssociation", "Search", "UpdateRow"}) {
      String info = ((RSBOperation) Class.forName("belvomex.odataops." + name).getDeclaredConstructor().newInstance()).info();
      try {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(info)));
      } catch (org.xml.sax.SAXException e) {
        fail(name + ": " + e.getMessage());
      }
    }
  }
}
