/*
 * Runs the write, batch and link operations against a sample service started once for the class.
 * Each test checks the rows returned and, where the wire form matters, SampleService.lastRequest,
 * and often reads the data back with odataSearch to show the change took effect. The run helper,
 * also used by RecordedRequestTest, turns name=value strings into an input item and the returned
 * items into DataRow objects. All tests share one in-memory data set and JUnit 4 fixes no run
 * order, so each test checks only the entities and properties it changes itself.
 */
package belvomex.odataops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ValdaLia.DataRow;
import ValdaLia.ItemAdapter;
import ValdaLia.ServiceContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import sample.SampleService;

/** The write, batch and link operations run by name through the host against the sample service. */
public class WriteOperationsTest {
  private static String url;

  @BeforeClass
  public static void start() throws Exception {
    // Each start call builds its own server and seed data, separate from the one in
    // ODataOperationsTest.
    url = SampleService.start();
  }

  /** Runs an operation by name with name=value inputs (a name ending in # appends a value). */
  static List<DataRow> run(String operation, String... inputs) throws RSBException {
    ServiceContext host = new ServiceContext();
    RSBItem input = host.createItem();
    for (String s : inputs) {
      // Splits at the first '=' so a value may hold '=' itself, as customurlparams=a=1&b=2 does;
      // an input without '=' makes substring throw.
      input.setAttr(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
    }
    List<DataRow> rows = new ArrayList<>();
    for (RSBItem item : host.getFeed(operation, input)) {
      // The cast assumes every returned item is an ItemAdapter; any other item type would throw
      // ClassCastException.
      rows.add(((ItemAdapter) item).getRow());
    }
    return rows;
  }

  /**
   * Ids of the Orders linked from the given source entity, in the order the service lists them.
   */
  private static List<String> links(String source) throws RSBException {
    List<String> ids = new ArrayList<>();
    for (DataRow row : run("odataListAssociations", "sourceid=" + url + source, "destinationentityset=Orders")) {
      ids.add(row.getValue("id"));
    }
    return ids;
  }

  @Test
  public void addPostsAtomAndReturnsTheCreatedEntity() throws Exception {
    // The name holds an ampersand and Active is an upper-case TRUE, to test escaping and the
    // boolean spelling on the round trip.
    List<DataRow> rows = run("odataAdd", "url=" + url, "entityset=Customers", "entityname=Customer",
        "schemanamespace=Sample",
        "propertyname#=Id", "propertyvalue#=20", "propertytype#=Edm.Int32",
        "propertyname#=Name", "propertyvalue#=Eve & Co", "propertytype#=Edm.String",
        "propertyname#=Balance", "propertyvalue#=9.75", "propertytype#=Edm.Decimal",
        "propertyname#=Active", "propertyvalue#=TRUE", "propertytype#=Edm.Boolean",
        "propertyname#=Since", "propertyvalue#=2022-02-03T04:05:06", "propertytype#=Edm.DateTimeOffset",
        "propertyname#=Address.City", "propertyvalue#=Porto", "propertytype#=Sample.Address.Edm.String");
    assertEquals(1, rows.size());
    DataRow row = rows.get(0);
    assertEquals(url + "Customers(20)", row.getValue("entry:id"));
    assertEquals("Eve & Co", row.getValue("properties:Name"));
    assertEquals("9.75", row.getValue("properties:Balance"));
    assertEquals("true", row.getValue("properties:Active"));
    // The complex member comes back flattened, with '_' in place of '.'.
    assertEquals("Porto", row.getValue("properties:Address_City"));
    // Since is sent without an offset and comes back with a Z suffix.
    assertEquals("2022-02-03T04:05:06Z", row.getValue("properties:Since"));
    assertTrue(SampleService.lastRequest.startsWith("POST /odata.svc/Customers\n"));
  }

  @Test
  public void writeInputErrorsGiveTheCodesMessages() throws Exception {
    // Each case is the operation, its extra inputs, and the expected message last; the url,
    // entityset, entityname and schemanamespace inputs are prepended to every case.
    String[][] cases = {
        {"odataAdd", "propertyname#=Id", "propertyname#=Name", "propertyvalue#=1", "propertytype#=Edm.Int32",
            "The number of property names, values, and types are not equal. 211"},
        {"odataAdd", "propertyname#=Id", "propertyvalue#=1", "propertytype#=Edm.Number",
            "The type Edm.Number is not a recognized type. Please choose from the available types listed on "
                + "http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"},
        {"odataUpdateRow", "propertyname#=Id", "propertyvalue#=1", "propertytype#=Edm.Int32",
            "You must specify the id in order to perform an update operation."}};
    for (String[] c : cases) {
      List<String> inputs = new ArrayList<>(List.of("url=" + url, "entityset=Customers", "entityname=Customer",
          "schemanamespace=Sample"));
      // subList(1, length - 1) drops the operation name and the expected message, leaving only the
      // inputs.
      inputs.addAll(List.of(c).subList(1, c.length - 1));
      try {
        run(c[0], inputs.toArray(new String[0]));
        // fail throws an AssertionError, which the RSBException catch does not catch, so a run
        // that raises no error still fails the test.
        fail(c[c.length - 1]);
      } catch (RSBException e) {
        assertEquals(c[c.length - 1], e.getMessage());
      }
    }
  }

  @Test
  public void updateMergesWithIfMatch() throws Exception {
    String id = url + "Customers(2)";
    // The etag input becomes If-Match, the update goes out as a POST tunnelled with X-HTTP-Method
    // MERGE, and customurlparams become the query.
    List<DataRow> rows = run("odataUpdateRow", "id=" + id, "entityname=Customer", "schemanamespace=Sample",
        "etag=W/\"7\"", "customurlparams=a=1&b=2",
        "propertyname#=Name", "propertyvalue#=Bob B.", "propertytype#=Edm.String");
    assertEquals("true", rows.get(0).getValue("success"));
    assertEquals(id, rows.get(0).getValue("id"));
    // The recorded request is lower-cased so header names match in any case; the etag and path are
    // compared in lower case too.
    String request = SampleService.lastRequest.toLowerCase();
    assertTrue(request, request.startsWith("post /odata.svc/customers(2)?a=1&b=2\n"));
    assertTrue(request, request.contains("\nx-http-method: merge") && request.contains("\nif-match: w/\"7\""));
    assertEquals("Bob B.", run("odataSearch", "url=" + url, "urltype=search", "entityset=Customers", "filter=Id eq 2")
        .get(0).getValue("properties:Name"));

    // With useetags=false no If-Match is sent; the next update leaves etag out with the default
    // setting and gets If-Match: *.
    run("odataUpdateRow", "id=" + id, "entityname=Customer", "schemanamespace=Sample", "useetags=false",
        "propertyname#=Age", "propertyvalue#=46", "propertytype#=Edm.Int32");
    assertFalse(SampleService.lastRequest.toLowerCase().contains("if-match"));
    run("odataUpdateRow", "id=" + id, "entityname=Customer", "schemanamespace=Sample",
        "propertyname#=Age", "propertyvalue#=47", "propertytype#=Edm.Int32");
    assertTrue(SampleService.lastRequest.toLowerCase().contains("\nif-match: *"));
  }

  @Test
  public void deleteRemovesTheEntity() throws Exception {
    // Order 13 is used by no other test here, so deleting it leaves the link tests' data
    // unchanged.
    List<DataRow> rows = run("odataDeleteRow", "id=" + url + "Orders(13)");
    assertEquals("true", rows.get(0).getValue("success"));
    assertTrue(SampleService.lastRequest.toLowerCase().contains("\nx-http-method: delete"));
    assertEquals(0, run("odataSearch", "url=" + url, "urltype=search", "entityset=Orders", "filter=Id eq 13").size());
  }

  @Test
  public void batchGivesOneItemPerPart() throws Exception {
    // One GET and one change set holding a MERGE; the outer boundary batch_b1 matches the batchid
    // input.
    String postdata = "--batch_b1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
        + "GET Customers(1) HTTP/1.1\r\nAccept: application/atom+xml\r\n\r\n\r\n"
        + "--batch_b1\r\nContent-Type: multipart/mixed; boundary=changeset_c1\r\n\r\n"
        + "--changeset_c1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
        + "MERGE Customers(1) HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"Age\":35}\r\n"
        + "--changeset_c1--\r\n\r\n--batch_b1--\r\n";
    List<DataRow> rows = run("odataExecuteBatch", "url=" + url, "batchid=b1", "postdata=" + postdata);
    // One row per response part: the GET's entity first, then the change set's MERGE reported as a
    // success.
    assertEquals(2, rows.size());
    assertEquals("Alice Archer", rows.get(0).getValue("properties:Name"));
    assertEquals("true", rows.get(1).getValue("success"));
    assertEquals("35", run("odataSearch", "url=" + url, "urltype=search", "entityset=Customers", "filter=Id eq 1")
        .get(0).getValue("properties:Age"));
  }

  @Test
  public void createAssociationLinksAnOrder() throws Exception {
    // Links order 12 to customer 3 through the Orders navigation; the links are then read back to
    // confirm it.
    List<DataRow> rows = run("odataCreateAssociation", "sourceid=" + url + "Customers(3)",
        "destinationid=" + url + "Orders(12)", "destinationentityset=Orders");
    assertEquals("true", rows.get(0).getValue("success"));
    assertTrue(links("Customers(3)").contains(url + "Orders(12)"));
  }

  @Test
  public void listAssociationsGivesOneItemPerLink() throws Exception {
    // The seed data links customer 1 to orders 10 and 11, and no test here changes those links.
    assertEquals(List.of(url + "Orders(10)", url + "Orders(11)"), links("Customers(1)"));
  }

  @Test
  public void removeAssociationUnlinksAnOrder() throws Exception {
    // The request goes out as a DELETE on the source's $links path; the link only disappears
    // because of the deleteRelation override in SampleService.
    List<DataRow> rows = run("odataRemoveAssociation", "sourceid=" + url + "Customers(2)",
        "destinationid=" + url + "Orders(12)");
    assertEquals("true", rows.get(0).getValue("success"));
    assertTrue(SampleService.lastRequest.startsWith("DELETE /odata.svc/Customers(2)/$links/Orders(12)\n"));
    assertEquals(List.of(), links("Customers(2)"));
  }
}
