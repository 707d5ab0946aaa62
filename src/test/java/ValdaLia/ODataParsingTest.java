/*
 * Tests two OData feeds reached by name through ServiceContext.getFeed: metadata read from a
 * loopback HTTP server, and search over data passed in directly. Input goes in as attributes of an
 * ItemAdapter around an empty DataRow. Results come back as RSBItem arrays whose rows and
 * attributes the assertions read.
 */
package ValdaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;

/** The rules the OData readers rest on: metadata and responses. */
public class ODataParsingTest {
  @Test
  public void metadataFlattensComplexTypesAndTagsEnums() throws Exception {
    // The schema combines a complex type that inherits from another, an enum, a type definition, a
    // collection and a contained navigation property.
    String metadata = "<edmx:Edmx Version='4.0' xmlns:edmx='e'><edmx:DataServices><Schema Namespace='NS' xmlns='s'>"
        + "<EntityType Name='Person'><Key><PropertyRef Name='Id'/></Key><Property Name='Id' Type='Edm.Int32' Nullable='false'/>"
        + "<Property Name='Color' Type='NS.Color'/><Property Name='Home' Type='NS.Address'/>"
        + "<Property Name='Tags' Type='Collection(Edm.String)'/><Property Name='Zone' Type='NS.Code'/>"
        + "<NavigationProperty Name='Friends' Type='Collection(NS.Person)' ContainsTarget='true'/></EntityType>"
        + "<ComplexType Name='Place'><Property Name='Country' Type='Edm.String'/></ComplexType>"
        + "<ComplexType Name='Address' BaseType='NS.Place'><Property Name='City' Type='Edm.String' MaxLength='40'/></ComplexType>"
        + "<EnumType Name='Color'><Member Name='Red' Value='1'/></EnumType><TypeDefinition Name='Code' UnderlyingType='Edm.String'/>"
        + "<EntityContainer Name='C'><EntitySet Name='People' EntityType='NS.Person'>"
        + "<NavigationPropertyBinding Path='Friends' Target='People'/></EntitySet>"
        + "<FunctionImport Name='Find'><Parameter Name='q' MaxLength='Max'/></FunctionImport></EntityContainer>"
        + "</Schema></edmx:DataServices></edmx:Edmx>";
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path answers with the same metadata, so whatever request the reader builds from the
    // /svc URL gets it.
    server.createContext("/", exchange -> {
      byte[] body = metadata.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      ItemAdapter input = new ItemAdapter(new DataRow());
      input.setAttr("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/svc");
      RSBItem[] items = new ServiceContext().getFeed("odataGetMetadata", input);
      DataRow people = ((ItemAdapter) items[0]).getRow();
      // Property names come out sorted, and complex properties are flattened with dotted names,
      // including Country inherited from Place. The index argument of getValue counts from 1: 1 is
      // Color, 3 is Home.City, 6 is Tags, 7 is Zone.
      assertEquals("[Color, Home, Home.City, Home.Country, Id, Tags, Zone]", people.getValues().get(people.getNames().indexOf("property_name")).toString());
      // An enum property's type is the enum name followed by Edm.String, and its member names go
      // into property_members.
      assertEquals("NS.Color.Edm.String", people.getValue("property_type", 1));
      assertEquals("Red", people.getValue("property_members", 1));
      assertEquals("NS.Address.Edm.String", people.getValue("property_type", 3));
      assertEquals("40", people.getValue("property_maxlength", 3));
      assertEquals("true", people.getValue("property_iscollection", 6));
      // A type definition keeps its own name, not its underlying type.
      assertEquals("NS.Code", people.getValue("property_type", 7));
      assertEquals("People", people.getValue("navigationproperty_entityset"));
      assertEquals("true", people.getValue("navigationproperty_containstarget"));
      assertEquals("4.0", people.getValue("odataversion"));
      assertEquals("Find", items[1].getAttr("functionimport_name"));
      // A MaxLength of Max on a function parameter is reported as 0.
      assertEquals("0", items[1].getAttr("functionimport_param_maxlength"));
    } finally {
      server.stop(0);
    }
  }

  private static RSBItem[] search(String data, String format, String expand) throws Exception {
    ItemAdapter input = new ItemAdapter(new DataRow());
    input.setAttr("data", data);
    input.setAttr("format", format);
    input.setAttr("expand", expand);
    return new ServiceContext().getFeed("odataSearch", input);
  }

  @Test
  public void searchRaisesXmlErrorsAndCapturesNestedExpands() throws Exception {
    try {
      search("<error><code>1</code><message>No such customer</message></error>", "application/xml", "");
      fail("no error");
    } catch (RSBException e) {
      // The message is the error element's text followed by CRLF.
      assertEquals("No such customer\r\n", e.getMessage());
    }
    // The expand list has a nested expand with its own select, then a second top-level entry. The
    // nested orders are captured as JSON text in odata:InlineOrders.
    RSBItem[] items = search("{\"value\":[{\"Id\":1,\"Orders\":[{\"Id\":10,\"Items\":[{\"Sku\":\"a\"}]}]}]}",
        "application/json", "Orders($expand=Items($select=Sku)),Notes");
    assertTrue(items[0].getAttr("odata:InlineOrders"), items[0].getAttr("odata:InlineOrders").contains("\"Sku\": \"a\""));
  }
}
