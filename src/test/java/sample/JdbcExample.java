package sample;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The README's JDBC example: loads the driver, connects to the OData service whose base URL is the
 * first argument, prints the driver's properties and tries a statement.
 */
public class JdbcExample {
  public static void main(String[] args) throws Exception {
    Class.forName("belvomex.jdbc.odata.ODataDriver");
    String url = "jdbc:odata:Url=" + args[0];
    Driver driver = DriverManager.getDriver(url);
    for (DriverPropertyInfo p : driver.getPropertyInfo(url, null)) {
      System.out.println(p.name + " = " + p.value);
    }
    try (Connection connection = DriverManager.getConnection(url)) {
      System.out.println("Connected: " + connection.getClass().getName());
      try (Statement statement = connection.createStatement()) {
        System.out.println("Statement created");
      } catch (SQLException e) {
        System.out.println("Statement refused: " + e.getMessage());
      }
    }
  }
}
