package belvomex.odataadoops;

import static org.junit.Assert.assertEquals;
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

  private static ServiceContext host(boolean useIdUrl) {
    ServiceContext host = new ServiceContext();
    host.getItemStore().getItem("_connection").setValue("url", url);
    host.getItemStore().getItem("_connection").setValue("useidurl", String.valueOf(useIdUrl));
    return host;
  }

  private static String sql(ServiceContext host, String statement) throws RSBException {
    StringBuilder sb = new StringBuilder();
    for (DataRow r : run(host, statement.startsWith("SELECT") ? "odataadoGetData" : "odataadoExecuteStatement", "query=" + statement))
      for (Object n : r.getNames())
        sb.append(n).append('=').append(r.getValue((String) n)).append(n.equals(r.getNames().lastElement()) ? "\n" : ";");
    return sb.toString();
  }

  // The customer's name on the service, or "" when it is gone.
  private static String name(int id) throws RSBException {
    try {
      List<DataRow> rows = run(host(true), "odataSearch", "url=" + url, "entityset=Customers", "urltype=id", "id=" + url + "Customers(" + id + ")");
      return rows.isEmpty() ? "" : rows.get(0).getValue("properties:Name");
    } catch (RSBException e) {
      return "";
    }
  }

  private static void fill(ServiceContext host, String table, String columns, String... rows) throws RSBException {
    sql(host, "CREATE TABLE [" + table + "#TEMP] (" + columns + ")");
    for (String r : rows)
      sql(host, "INSERT INTO [" + table + "#TEMP] VALUES (" + r + ")");
  }

  @Test
  public void insertOneRowAndBulk() throws Exception {
    List<DataRow> created = run(host(true), "odataadoExecuteInsert", "_query.table=Customers", "Id=40", "Name=Dora Diaz", "Age=51");
    assertEquals(1, created.size());
    assertEquals(url + "Customers(40)", created.get(0).getValue("id"));
    assertEquals("Dora Diaz", created.get(0).getValue("Name"));
    assertEquals("Dora Diaz", name(40));

    ServiceContext host = host(true);
    fill(host, "Customers", "Id int, Name String(50), Age int", "41, 'Eve O''Neil', 29", "42, 'Finn Fox', 33");
    assertEquals(0, run(host, "odataadoExecuteInsert", "_query.INSERTSELECT=SELECT * FROM [Customers#TEMP]").size());
    assertEquals("Id=" + url + "Customers(41);Success=true;Integer=;ErrorMessage=\n"
        + "Id=" + url + "Customers(42);Success=true;Integer=;ErrorMessage=\n", sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    assertEquals("Eve O'Neil", name(41));
    assertEquals("Finn Fox", name(42));
  }

  @Test
  public void updateOneRowAndBulkByIdAndByKey() throws Exception {
    run(host(true), "odataadoExecuteUpdate", "_query.table=Customers", "id=" + url + "Customers(1)", "Name=Alice A. Archer");
    assertEquals("Alice A. Archer", name(1));
    run(host(false), "odataadoExecuteUpdate", "_query.table=Customers", "Id=2", "Name=Bob B. Baker");
    assertEquals("Bob B. Baker", name(2));

    ServiceContext host = host(true);
    fill(host, "Customers", "Id String(200), Name String(50)", "'" + url + "Customers(1)', 'Alice Two'", "'" + url + "Customers(2)', 'Bob Two'");
    run(host, "odataadoExecuteUpdate", "_query.UPDATESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals("Id=" + url + "Customers(1);Success=true;Integer=;ErrorMessage=\n"
        + "Id=" + url + "Customers(2);Success=true;Integer=;ErrorMessage=\n", sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    assertEquals("Alice Two", name(1));

    host = host(false);
    fill(host, "Customers", "Id int, Name String(50)", "3, 'Carla Three'");
    run(host, "odataadoExecuteUpdate", "_query.UPDATESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals("Id=3;Success=true;ErrorMessage=\n", sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    assertEquals("Carla Three", name(3));
  }

  @Test
  public void deleteOneRowAndBulkByIdAndByKey() throws Exception {
    for (int id = 50; id < 56; id++)
      run(host(true), "odataadoExecuteInsert", "_query.table=Customers", "Id=" + id, "Name=Temp " + id);
    List<DataRow> deleted = run(host(true), "odataadoExecuteDelete", "_query.table=Customers", "id=" + url + "Customers(50)");
    assertEquals(url + "Customers(50)", deleted.get(0).getValue("id"));
    run(host(false), "odataadoExecuteDelete", "_query.table=Customers", "Id=51");
    assertEquals("", name(50) + name(51));

    ServiceContext host = host(true);
    fill(host, "Customers", "Id String(200)", "'" + url + "Customers(52)'", "'" + url + "Customers(53)'");
    run(host, "odataadoExecuteDelete", "_query.DELETESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals("Id=" + url + "Customers(52);Success=true;Integer=;ErrorMessage=\n"
        + "Id=" + url + "Customers(53);Success=true;Integer=;ErrorMessage=\n", sql(host, "SELECT * FROM LastResultInfo#TEMP"));

    host = host(false);
    fill(host, "Customers", "Id int", "54", "55");
    run(host, "odataadoExecuteDelete", "_query.DELETESELECT=SELECT * FROM [Customers#TEMP]");
    assertEquals("Id=54;Success=true;ErrorMessage=\nId=55;Success=true;ErrorMessage=\n", sql(host, "SELECT * FROM LastResultInfo#TEMP"));
    assertEquals("", name(52) + name(53) + name(54) + name(55));
  }

  @Test
  public void tempTableIsCreatedFilledReadAndDroppedInItsOwnRun() throws Exception {
    ServiceContext host = new ServiceContext();
    fill(host, "Orders", "Id int, Product String(20), Note String(20)", "1, 'Widget', NULL", "2, 'Gadget #2', 'it''s'");
    assertEquals("Id=1;Product=Widget;Note=\nId=2;Product=Gadget #2;Note=it's\n", sql(host, "SELECT * FROM Orders#TEMP"));
    sql(host, "DROP TABLE [Orders#TEMP]");
    try {
      sql(host, "SELECT * FROM [Orders#TEMP]");
      fail("the table was not dropped");
    } catch (RSBException e) {
      assertEquals(true, e.getMessage().contains("no such table"));
    }
    fill(host, "Orders", "Id int", "1");
    assertEquals("", sql(new ServiceContext(), "SELECT name FROM sqlite_master"));
  }

  @Test
  public void bulkInsertWithoutTempTableNameGivesTheCodesMessage() throws Exception {
    try {
      run(host(true), "odataadoExecuteInsert", "_query.INSERTSELECT=SELECT 1");
      fail("no error");
    } catch (RSBException e) {
      assertEquals("Unable to determine the name of the temporary table used to perform the bulk operation!", e.getMessage());
    }
  }
}
