package ValdaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;

/** The rules the OData readers rest on: the JSON and XML events, path lookups, metadata. */
public class ODataParsingTest {
  static class Recorder implements JsonEventHandler, XmlEventHandler {
    StringBuilder events = new StringBuilder();
    XmlDocument xml;

    public void decodeValue(String key) {
      events.append("<" + key + " ");
    }

    public void validateUrl(String key) {
      events.append(key + "> ");
    }

    public void onBinaryValue(byte[] data) {
      events.append("[" + new String(data, StandardCharsets.UTF_8) + "] ");
    }

    public void onStartElement(String nsUri, String localName, String qName, boolean isEmpty) {
      events.append("<" + qName + " " + localName + " t=" + xml.getAttribute("t") + " none=" + xml.getAttribute("none") + " ");
    }

    public void onEndElement(String nsUri, String localName, String qName, boolean isEmpty) {
      events.append(qName + ">" + xml.getAttrCount() + (xml.getAttrCount() > 0 ? xml.getAttrName(0) + "=" + xml.getAttrValue(0) : "") + " ");
    }
  }

  static String jsonEvents(String json) throws RSBException {
    Recorder r = new Recorder();
    JsonDocument doc = new JsonDocument();
    doc.setHandler(r);
    doc.setBuildDom(false);
    doc.parse(json);
    return r.events.toString().trim();
  }

  @Test
  public void jsonValuesAreWrappedAndScalarsKeepTheirTokens() throws Exception {
    assertEquals("<json <value < <ID [1] ID> > value> json>", jsonEvents("{\"value\":[{\"ID\":1}]}"));
    assertEquals("<json <a\"/b [\"x\\\"y\\u00e9\"] a\"/b> <n [-1.5E3] n> <t [true] t> <e e> <l l> <z [null] z> json>",
        jsonEvents(" {\"a\\\"\\/b\" : \"x\\\"y\\u00e9\", \"n\":-1.5E3,\"t\":true,\"e\":{ },\"l\":[],\"z\":null}\r\n"));
    String[] bad = {"{\"a\":1,}", "{\"a\":tru}", "[1 2]", "{\"a\":\"x}", "{} x", ""};
    for (String json : bad) {
      try {
        jsonEvents(json);
        fail(json);
      } catch (RSBException e) {
        assertEquals("json", e.getCode());
      }
    }
  }

  @Test
  public void jsonPathsStartAtTheRootAndGiveRawText() throws Exception {
    JsonDocument doc = new JsonDocument();
    doc.load("{\"odata.error\":{\"code\":\"\",\"message\":{\"lang\":\"en\",\"value\":\"a\\\"b\"}}}");
    assertTrue(doc.hasXPath("/json/odata.error/message/value"));
    doc.setXPath("/json/odata.error/message/value");
    assertEquals("\"a\\\"b\"", doc.getXText());
    doc.setXPath("/json/odata.error/message");
    assertEquals("{\"lang\":\"en\",\"value\":\"a\\\"b\"}", doc.getXText());
    assertFalse(doc.hasXPath("/json/error/message"));
    assertFalse(doc.hasXPath("/odata.error"));
  }

  @Test
  public void xmlEventsKeepNamesAndEncodedText() throws Exception {
    Recorder r = new Recorder();
    XmlDocument doc = new XmlDocument();
    r.xml = doc;
    doc.setHandler(r);
    doc.setBuildDom(false);
    doc.parse("<?xml version='1.0'?><!-- c --><a:r xmlns:a='u' x='1&amp;2'>\r\n  <b c:t='&quot;v&quot;'>t &lt; u<![CDATA[<x>]]></b>\n <e/></a:r>");
    assertEquals("<a:r r t= none= <b b t=&quot;v&quot; none= [t &lt; u&lt;x&gt;] b>1c:t=&quot;v&quot; "
        + "<e e t= none= e>0 a:r>2xmlns:a=u", r.events.toString().trim());
    try {
      doc.parse("<a><b></a>");
      fail();
    } catch (RSBException e) {
      assertEquals("xml", e.getCode());
    }
  }

  @Test
  public void xmlPathsMatchLocalNames() throws Exception {
    XmlDocument doc = new XmlDocument();
    doc.load("<m:error xmlns:m='x'><m:code/><m:message xml:lang='en'>a &amp; b</m:message>"
        + "<m:innererror><m:type/></m:innererror><m:innererror><m:message>in</m:message></m:innererror></m:error>");
    assertTrue(doc.hasXPath("/error/message"));
    doc.setXPath("/error/message");
    assertEquals("a &amp; b", doc.getXText());
    assertEquals("xml:lang", doc.getAttrName(0));
    doc.setXPath("/error/innererror/message");
    assertEquals("in", doc.getXText());
    assertFalse(doc.hasXPath("/error/innererror/code"));
    assertFalse(doc.hasXPath("/message"));
  }

  @Test
  public void metadataFlattensComplexTypesAndTagsEnums() throws Exception {
    String metadata = "<edmx:Edmx Version='4.0' xmlns:edmx='e'><edmx:DataServices><Schema Namespace='NS' xmlns='s'>"
        + "<EntityType Name='Person'><Key><PropertyRef Name='Id'/></Key><Property Name='Id' Type='Edm.Int32' Nullable='false'/>"
        + "<Property Name='Color' Type='NS.Color'/><Property Name='Home' Type='NS.Address'/>"
        + "<Property Name='Tags' Type='Collection(Edm.String)'/>"
        + "<NavigationProperty Name='Friends' Type='Collection(NS.Person)' ContainsTarget='true'/></EntityType>"
        + "<ComplexType Name='Place'><Property Name='Country' Type='Edm.String'/></ComplexType>"
        + "<ComplexType Name='Address' BaseType='NS.Place'><Property Name='City' Type='Edm.String' MaxLength='40'/></ComplexType>"
        + "<EnumType Name='Color'><Member Name='Red' Value='1'/></EnumType>"
        + "<EntityContainer Name='C'><EntitySet Name='People' EntityType='NS.Person'>"
        + "<NavigationPropertyBinding Path='Friends' Target='People'/></EntitySet>"
        + "<FunctionImport Name='Find'><Parameter Name='q' MaxLength='Max'/></FunctionImport></EntityContainer>"
        + "</Schema></edmx:DataServices></edmx:Edmx>";
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
      assertEquals("[Color, Home, Home.City, Home.Country, Id, Tags]", people.getValues().get(people.getNames().indexOf("property_name")).toString());
      assertEquals("NS.Color.Edm.String", people.getValue("property_type", 1));
      assertEquals("Red", people.getValue("property_members", 1));
      assertEquals("NS.Address.Edm.String", people.getValue("property_type", 3));
      assertEquals("40", people.getValue("property_maxlength", 3));
      assertEquals("true", people.getValue("property_iscollection", 6));
      assertEquals("People", people.getValue("navigationproperty_entityset"));
      assertEquals("true", people.getValue("navigationproperty_containstarget"));
      assertEquals("4.0", people.getValue("odataversion"));
      assertEquals("Find", items[1].getAttr("functionimport_name"));
      assertEquals("0", items[1].getAttr("functionimport_param_maxlength"));
    } finally {
      server.stop(0);
    }
  }
}
