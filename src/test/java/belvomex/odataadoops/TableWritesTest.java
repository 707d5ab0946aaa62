/*
 * Tests single-row and bulk insert, update and delete against the sample service, along with the
 * run's temporary-table store. Single writes pass column values as operation inputs. Bulk writes
 * first create and fill "<Table>#TEMP" through SQL statements in the same ServiceContext, then run
 * the operation with an INSERTSELECT, UPDATESELECT or DELETESELECT query that reads it, and read
 * per-row results from LastResultInfo#TEMP. Effects are confirmed by reading each entity back
 * through odataSearch by its id URL. The last tests call getIdUrl and buildInsertJSON directly.
 */
package belvomex.odataadoops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import ValdaLia.DataRow;
import ValdaLia.ItemAdapter;
import ValdaLia.ODataProperty;
import ValdaLia.ServiceContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import sample.SampleService;

public class TableWritesTest {
  private static String url;

  @BeforeClass
  public static void startService() throws Exception {
    url = SampleService.start();
  }

  // Runs one operation in the host's run: "_connection.x=v" and "_query.x=v" fill the run's items,
  // "x=v" the operation's inputs; returns the pushed rows.
  private static List<DataRow> run(ServiceContext host, String op, String... args) throws RSBException {
    RSBItem input = host.createItem();
    for (String a : args) {
      // An argument feeds an item only when its name starts with '_' and has a dot before the
      // first '='; everything else, including a value that holds dots or '=', becomes an input.
      int eq = a.indexOf('='), dot = a.indexOf('.');
      String name = a.substring(0, eq);
      if (name.startsWith("_") && dot > 0 && dot < eq)
        host.getItemStore().getItem(name.substring(0, dot)).setValue(name.substring(dot + 1), a.substring(eq + 1));
      else
        input.setAttr(name, a.substring(eq + 1));
    }
    List<DataRow> rows = new ArrayList<>();
    host.call(op, input, item -> rows.add(((ItemAdapter) item).getRow()));
    return rows;
  }

  /**
   * useIdUrl chooses whether rows are addressed by their entity id URL (true) or by their key
   * value in the Id column (false).
   */
  private static ServiceContext host(boolean useIdUrl) {
    ServiceContext host = new ServiceContext();
    host.getItemStore().getItem("_connection").setValue("url", url);
    host.getItemStore().getItem("_connection").setValue("useidurl", String.valueOf(useIdUrl));
    return host;
  }

  // Runs a statement on the run's temp-table store, or a SELECT, whose rows come back as
  // "name=value;...\n" lines.
  private static String sql(ServiceContext host, String statement) throws RSBException {
    StringBuilder sb = new StringBuilder();
    // SELECT text goes to odataadoGetData and any other statement to odataadoExecuteStatement;
    // columns are joined with ';' and each row ends at its last column with a newline, and SQL
    // NULL reads back empty, as in "Note=".
    for (DataRow r : run(host, statement.startsWith("SELECT") ? "odataadoGetData" : "odataadoExecuteStatement", "query=" + statement))
      for (Object n : r.getNames())
        sb.append(n).append('=').append(r.getValue((String) n)).append(n.equals(r.getNames().lastElement()) ? "\n" : ";");
    return sb.toString();
  }

  private static void fill(ServiceContext host, String table, String columns, String... rows) throws RSBException {
    // The name is bracketed because it contains '#'.
    sql(host, "CREATE TABLE [" + table + "#TEMP] (" + columns + ")");
    for (String r : rows)
      sql(host, "INSERT INTO [" + table + "#TEMP] VALUES (" + r + ")");
  }

  // The customer's name on the service, or "" when it is not there.
  private static String name(String id) {
    try {
      // Any failure, such as an entity that was deleted, counts as absent.
      return run(host(true), "odataSearch", "url=" + id, "urltype=id").get(0).getValue("properties:Name");
    } catch (RSBException e) {
      return "";
    }
  }

  /**
   * Creates a customer and returns its id URL.
   */
  private static String insert(String name) throws RSBException {
    return run(host(true), "odataadoExecuteInsert", "_query.table=Customers", "Name=" + name).get(0).getValue("id");
  }

  /**
   * Takes the text between the last '(' and the final character, so ".../Customers(7)" gives "7".
   */
  private static String key(String id) {
    return id.substring(id.lastIndexOf('(') + 1, id.length() - 1);
  }

  /**
   * Builds the expected LastResultInfo text: one success line per id, in the given order.
   */
  private static String outcome(String... ids) {
    StringBuilder sb = new StringBuilder();
    for (String id : ids)
      sb.append("Id=" + id + ";Success=true;ErrorMessage=\n");
    return sb.toString();
  }

  @Test
  public void insertOneRowAndBulk() throws Exception {
    List<DataRow> created = run(host(true), "odataadoExecuteInsert", "_query.table=Customers", "Name=Dora Diaz", "Age=51");
    String id = created.get(0).getValue("id");
    // The id URL is built from the key value Id2.
    assertEquals(url + "Customers(" + created.get(0).getValue("Id2") + ")", id);
    assertEquals("51", created.get(0).getValue("Age"));
    assertEquals("Dora Diaz", name(id));

    ServiceContext host = host(true);
    host.getItemStore().getItem("_connection").setValue("Tables", "Customers,Orders");
    // The doubled quote in 'Eve O''Neil' is stored as a single apostrophe.
    fill(host, "Customers", "Name String(50), Age int", "'Eve O''Neil', 29", "'Finn Fox', 33");
    // A bulk insert pushes no rows, so the new ids are read from LastResultInfo instead.
    assertEquals(0, run(host, "odataadoExecuteInsert", "_query.INSERTSELECT=SELECT * FROM [Customers#TEMP]").size());
    // Stripping "Id=" and splitting on newlines yields the ids in insertion order.
    String[] ids = sql(host, "SELECT Id FROM LastResultInfo#TEMP").replace("Id=", "").split("\n");
    assertEquals(outcome(ids), sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    assertEquals("Eve O'Neil", name(ids[0]));
    assertEquals("Finn Fox", name(ids[1]));
    // The bulk operation drops its temp table afterward, so the catalog query finds nothing.
    assertEquals("", sql(host, "SELECT name FROM sqlite_master WHERE name = 'Customers#TEMP'"));
  }

  @Test
  public void updateOneRowAndBulkByIdAndByKey() throws Exception {
    String[] ids = {insert("A"), insert("B"), insert("C"), insert("D")};
    // Age 40 is set only here; the bulk update sends only Name and still leaves Age at 40.
    assertEquals(ids[0], run(host(true), "odataadoExecuteUpdate", "_query.table=Customers", "id=" + ids[0], "Name=A1", "Age=40").get(0).getValue("id"));
    run(host(false), "odataadoExecuteUpdate", "_query.table=Customers", "Id=" + key(ids[1]), "Name=B1");
    assertEquals("A1B1", name(ids[0]) + name(ids[1]));

    ServiceContext host = host(true);
    fill(host, "Customers", "Id String(200), Name String(50)", "'" + ids[0] + "', 'A2'", "'" + ids[1] + "', 'B2'");
    run(host, "odataadoExecuteUpdate", "_query.UPDATESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals(outcome(ids[0], ids[1]), sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    assertEquals("40", run(host(true), "odataSearch", "url=" + ids[0], "urltype=id").get(0).getValue("properties:Age"));

    host = host(false);
    // Rows are keyed by value here, so LastResultInfo records the key rather than the URL.
    fill(host, "Customers", "Id int, Name String(50)", key(ids[2]) + ", 'C2'", key(ids[3]) + ", 'D2'");
    run(host, "odataadoExecuteUpdate", "_query.UPDATESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals(outcome(key(ids[2]), key(ids[3])), sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    assertEquals("A2B2C2D2", name(ids[0]) + name(ids[1]) + name(ids[2]) + name(ids[3]));
  }

  @Test
  public void deleteOneRowAndBulkByIdAndByKey() throws Exception {
    String[] ids = {insert("A"), insert("B"), insert("C"), insert("D"), insert("E"), insert("F")};
    assertEquals(ids[0], run(host(true), "odataadoExecuteDelete", "_query.table=Customers", "id=" + ids[0]).get(0).getValue("id"));
    // Deleting by key still reports an id URL, in the form Customers(Id=<key>).
    assertEquals(url + "Customers(Id=" + key(ids[1]) + ")",
        run(host(false), "odataadoExecuteDelete", "_query.table=Customers", "Id=" + key(ids[1])).get(0).getValue("id"));

    ServiceContext host = host(true);
    fill(host, "Customers", "Id String(200)", "'" + ids[2] + "'", "'" + ids[3] + "'");
    run(host, "odataadoExecuteDelete", "_query.DELETESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals(outcome(ids[2], ids[3]), sql(host, "SELECT * FROM LastResultInfo#TEMP"));

    host = host(false);
    fill(host, "Customers", "Id int", key(ids[4]), key(ids[5]));
    run(host, "odataadoExecuteDelete", "_query.DELETESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals(outcome(key(ids[4]), key(ids[5])), sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    // All six customers are gone.
    for (String id : ids)
      assertEquals("", name(id));
  }

  /**
   * Builds a key property whose name and internal name are the same.
   */
  private static ODataProperty property(String name, String type, String value) {
    ODataProperty p = new ODataProperty();
    p.name = p.internalName = name;
    p.dataType = type;
    p.value = value;
    p.isKey = true;
    return p;
  }

  @Test
  public void bulkKeyUrlsQuoteStringKeysAndMarkInt64Keys() throws Exception {
    ExecuteDelete op = new ExecuteDelete();
    op.context = host(false);
    Hashtable<String, ODataProperty> keys = new Hashtable<>();
    keys.put("code", property("Code", "Edm.String", ""));
    DataRow row = new DataRow();
    row.setValue("Code", "O'Hara");
    // A string key is quoted with its apostrophe doubled, under both 3.0 and 4.0.
    assertEquals("T(Code='O''Hara')", op.getIdUrl(keys, row, "T", 3.0));
    assertEquals("T(Code='O''Hara')", op.getIdUrl(keys, row, "T", 4.0));
    keys.put("code", property("Code", "Edm.Int64", ""));
    row.setValue("Code", "42");
    // Under 3.0 an Int64 key gets the "l" suffix.
    assertEquals("T(Code=42l)", op.getIdUrl(keys, row, "T", 3.0));
  }

  @Test
  public void bulkJsonWritesNumbersAndBooleansUnquoted() throws Exception {
    Vector<ODataProperty> cols = new Vector<>(Arrays.asList(property("Age", "Edm.Int32", "29"), property("Active", "Edm.Boolean", "True")));
    // Under 4.0 the body carries @odata.type built from namespace and entity name and uses CRLF
    // with a two-space indent; the Int32 and the Boolean "True" are written unquoted, the latter
    // as true.
    assertEquals("{\r\n  \"@odata.type\": \"#Sample.Customer\",\r\n  \"Age\": 29,\r\n  \"Active\": true\r\n}",
        new ExecuteInsert().buildInsertJSON(cols, new Hashtable(), 4.0, "Sample", "Customer"));
  }

  @Test
  public void tempTableIsCreatedFilledReadAndDroppedInItsOwnRun() throws Exception {
    ServiceContext host = new ServiceContext();
    // Checks NULL and escaped quotes through a full create, insert and select round trip.
    fill(host, "Orders", "Id int, Product String(20), Note String(20)", "1, 'Widget', NULL", "2, 'Gadget #2', 'it''s'");
    assertEquals("Id=1;Product=Widget;Note=\nId=2;Product=Gadget #2;Note=it's\n", sql(host, "SELECT * FROM Orders#TEMP"));
    sql(host, "DROP TABLE [Orders#TEMP]");
    try {
      sql(host, "SELECT * FROM [Orders#TEMP]");
      fail("the table was not dropped");
    } catch (RSBException e) {
      // After DROP, a select fails with the store's "no such table" message.
      assertEquals(true, e.getMessage().contains("no such table"));
    }
    fill(host, "Orders", "Id int", "1");
    // A table made in one context is not visible from a new one.
    assertEquals("", sql(new ServiceContext(), "SELECT name FROM sqlite_master"));
  }

  @Test
  public void bulkWritesWithoutTempTableOrTableGiveTheCodesMessages() throws Exception {
    try {
      // A query that names no #TEMP table, or a #TEMP table whose prefix matches no entity set,
      // fails before any write.
      run(host(true), "odataadoExecuteInsert", "_query.INSERTSELECT=SELECT 1");
      fail("no error");
    } catch (RSBException e) {
      assertEquals("Unable to determine the name of the temporary table used to perform the bulk operation!", e.getMessage());
    }
    try {
      run(host(true), "odataadoExecuteDelete", "_query.DELETESELECT=SELECT * FROM [Nope#TEMP]");
      fail("no error");
    } catch (RSBException e) {
      assertEquals("Unable to find a table that matches Nope.", e.getMessage());
    }
  }
}
