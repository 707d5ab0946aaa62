/*
 * Tests the JDBC driver end to end against a sample OData service started once for the class.
 * Connections are opened by URL, with Name=value settings separated by semicolons after the
 * prefix, or through Properties. Queries run through an anonymous BaseStatement subclass, and the
 * rows returned are compared with the service's data. Query forms that cannot become an OData
 * filter must be refused before any request is sent.
 */
package belvomex.jdbc.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import ValdaLia.BaseConnection;
import ValdaLia.BaseStatement;
import sample.SampleService;

public class ODataDriverTest {
  private static String service;

  @BeforeClass
  public static void start() throws Exception {
    service = SampleService.start();
    // Loading the class by name is what lets DriverManager find the driver in these tests.
    Class.forName("belvomex.jdbc.odata.ODataDriver");
  }

  private static Connection connect() throws SQLException {
    return DriverManager.getConnection("jdbc:odata:Url=" + service);
  }

  @Test
  public void acceptsBothPrefixesInAnyCaseAndIsFoundByDriverManager() throws Exception {
    ODataDriver driver = new ODataDriver();
    // Both the jdbc:odata: and jdbc:belvomex:odata: prefixes are accepted in any case, and a null
    // URL returns false.
    assertTrue(driver.acceptsURL("jdbc:odata:Url=http://127.0.0.1/"));
    assertTrue(driver.acceptsURL("JDBC:BelvoMex:OData:Url=http://127.0.0.1/"));
    assertFalse(driver.acceptsURL("jdbc:sqlite::memory:"));
    assertFalse(driver.acceptsURL(null));
    assertTrue(DriverManager.getDriver("Jdbc:OData:") instanceof ODataDriver);
  }

  @Test
  public void connectsWithPropertiesOrUrlAndRunsTheConnectionTest() throws Exception {
    Properties props = new Properties();
    props.setProperty("Url", service);
    props.setProperty("Use Id Url", "false");
    // Cleared first, so the assertion sees only the GET that opening the connection sends under
    // the service path.
    SampleService.lastRequest = "";
    try (Connection c = DriverManager.getConnection("jdbc:belvomex:odata:", props)) {
      assertTrue(SampleService.lastRequest, SampleService.lastRequest.startsWith("GET /odata.svc/"));
      // The property given as "Use Id Url" is read back under UseIdUrl.
      assertEquals("false", ((BaseConnection) c).internalConnection.getProperty("UseIdUrl"));
    }
    // A URL setting wins over the same property given in Properties.
    props.setProperty("url", "http://127.0.0.1:1/none/");
    try (Connection c = DriverManager.getConnection("jdbc:odata:Url=" + service, props)) {
      assertEquals(service, ((BaseConnection) c).internalConnection.getProperty("url"));
    }
  }

  @Test
  public void serviceThatIsNotThereGivesItsMessage() throws Exception {
    // Binding port 0 and then closing the socket leaves a port with no listener, so the connection
    // is refused. The SQLException carries exactly the socket's message.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    try {
      DriverManager.getConnection("jdbc:odata:Url=http://127.0.0.1:" + port + "/odata.svc/");
      fail();
    } catch (SQLException e) {
      assertEquals("Connection refused", e.getMessage());
    }
  }

  @Test
  public void propertyInfoListsSortedNamesWithUrlPropsAndDefaults() throws Exception {
    Properties props = new Properties();
    props.setProperty("timeout", "30");
    props.setProperty("url", "http://ignored/");
    DriverPropertyInfo[] info = new ODataDriver().getPropertyInfo(
        "jdbc:odata:Url=http://127.0.0.1/svc;NavigateFromUrl=Customers(1)", props);
    List<String> names = new ArrayList<>();
    for (DriverPropertyInfo p : info) {
      names.add(p.name);
    }
    List<String> sorted = new ArrayList<>(names);
    sorted.sort(null);
    assertEquals(sorted, names);
    // Names come back in lower case and sorted. The URL's url wins over the one in Properties,
    // timeout comes from Properties, and odataversion defaults to AUTO.
    assertEquals(52, info.length);
    assertEquals("http://127.0.0.1/svc", info[names.indexOf("url")].value);
    assertEquals("Customers(1)", info[names.indexOf("navigatefromurl")].value);
    assertEquals("30", info[names.indexOf("timeout")].value);
    assertEquals("AUTO", info[names.indexOf("odataversion")].value);
    assertTrue(names.contains("user "));
  }

  @Test
  public void connectionSettingsTakeQuotedValuesAndRefuseASettingWithoutValue() throws Exception {
    // The empty segment between semicolons is skipped. In a quoted value, semicolons are kept and
    // doubled quotes stand for one quote. Spaces around the name and value are trimmed, and only
    // the first = splits, so Other gets x=y.
    DriverPropertyInfo[] info = new ODataDriver().getPropertyInfo(
        "jdbc:odata:Url=http://127.0.0.1/;;CustomHeaders=\"A: 1;B: \"\"2\"\"\";Other = x=y ", null);
    for (DriverPropertyInfo p : info) {
      if (p.name.equals("customheaders")) {
        assertEquals("A: 1;B: \"2\"", p.value);
      } else if (p.name.equals("other")) {
        assertEquals("x=y", p.value);
      }
    }
    try {
      // A setting with no = is refused, and the message names it.
      DriverManager.getConnection("jdbc:odata:Url=" + service + ";Verbose");
      fail();
    } catch (SQLException e) {
      assertEquals("Invalid connection setting: Verbose", e.getMessage());
    }
  }

  @Test
  public void licenceRefusesEveryStatement() throws Exception {
    Properties props = new Properties();
    // Setting RTK makes createStatement fail with a message about the license.
    props.setProperty("RTK", "any key");
    try (Connection c = DriverManager.getConnection("jdbc:odata:Url=" + service, props)) {
      c.createStatement();
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("license"));
    }
  }

  @Test
  public void selectBehindTheCheckReturnsMatchingRows() throws Exception {
    // Without id URLs, Id is the service's key property rather than the entity's URL.
    try (Connection c = DriverManager.getConnection("jdbc:odata:Url=" + service + ";UseIdUrl=false")) {
      // Product <> 'Widget' and the quantity ranges leave rows that are sorted by Product
      // descending and cut to two: 12 Gizmo, then 11 Gadget.
      ResultSet rs = new BaseStatement((BaseConnection) c) { }.executeQuery("SELECT Id, Product FROM Orders"
          + " WHERE Product <> 'Widget' AND (Quantity > 5 OR Quantity <= 3) ORDER BY Product DESC LIMIT 2");
      assertEquals(2, rs.getMetaData().getColumnCount());
      assertEquals("Product", rs.getMetaData().getColumnName(2));
      List<String> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(rs.getString("Id") + " " + rs.getString(2));
      }
      assertEquals("[12 Gizmo, 11 Gadget]", rows.toString());
    }
  }

  @Test
  public void selectMapsTheNamesTheTableListsToTheServicesProperties() throws Exception {
    try (Connection c = connect()) {
      // Id2 and Address_City are the table's column names, and the service's properties are read
      // under them. The result keeps the table's names, and Oxford is filtered out.
      ResultSet rs = new BaseStatement((BaseConnection) c) { }.executeQuery(
          "SELECT Id2, Name, Address_City FROM Customers WHERE Address_City <> 'Oxford' ORDER BY Id2 DESC");
      assertEquals("Address_City", rs.getMetaData().getColumnName(3));
      List<String> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
      }
      assertEquals("[3|Carla Cruz|Lisbon, 1|Alice Archer|Springfield]", rows.toString());
    }
  }

  @Test
  public void selectAllWithOffsetTakesTheTableColumns() throws Exception {
    try (Connection c = connect()) {
      // LIMIT 1, 2 skips one row and takes the next two. SELECT * returns the table's columns, and
      // Id holds the entity URL here because UseIdUrl is left on.
      ResultSet rs = new BaseStatement((BaseConnection) c) { }.executeQuery(
          "SELECT * FROM Orders WHERE Quantity >= 2 ORDER BY Id2 LIMIT 1, 2");
      List<String> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(rs.getString("Product"));
      }
      assertEquals("[Gizmo, Doohickey]", rows.toString());
      // first moves back to the first row, so the result set can be scrolled.
      assertTrue(rs.first() && rs.getString("Id").equals(service + "Orders(12)"));
    }
  }

  @Test
  public void formsWithoutAnODataFilterAreNotSupported() throws Exception {
    try (Connection c = connect()) {
      BaseStatement st = new BaseStatement((BaseConnection) c) { };
      // LIKE, a comparison between two columns, DISTINCT and a join each have no OData filter form
      // here, and each is refused with SQLFeatureNotSupportedException.
      for (String sql : new String[] {"SELECT Name FROM Customers WHERE Name LIKE 'A%'",
          "SELECT Name FROM Customers WHERE Age = Id", "SELECT DISTINCT Name FROM Customers",
          "SELECT c.Name FROM Customers c JOIN Orders o ON c.Id = o.Id"}) {
        try {
          st.executeQuery(sql);
          fail(sql);
        } catch (SQLFeatureNotSupportedException e) {
          // refused before any request
        }
      }
    }
  }
}
