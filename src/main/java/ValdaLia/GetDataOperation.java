/*
 * Runs a SELECT against the run's temp-table store and turns each result row into one pushed item.
 * TempTableStore.bracketNames rewrites the query input first, and TempTableStore.open supplies the
 * JDBC connection the statement runs on.
 */
package ValdaLia;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the query input's SELECT on the run's temp-table store and pushes one item per row, one
 * attribute per column (NULL reads as "").
 */
public class GetDataOperation implements RSBOperation {
  public void exec(RSBContext context) throws RSBException {
    String sql = TempTableStore.bracketNames(context.getInput("query"));
    try (Statement st = TempTableStore.open(context).createStatement(); ResultSet rs = st.executeQuery(sql)) {
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next()) {
        for (int i = 1; i <= md.getColumnCount(); i++) {
          String value = rs.getString(i);
          // Outputs are keyed by column label, not name, so an AS alias in the SELECT becomes the
          // attribute name; a NULL column still sets the attribute, as "".
          context.setOutput(md.getColumnLabel(i), value == null ? "" : value);
        }
        context.pushItem();
      }
    } catch (SQLException e) {
      // A JDBC failure in the query or while reading rows leaves as the exception
      // TempTableStore.failure builds, after the statement and result set close.
      throw TempTableStore.failure(e);
    }
  }

  public String info() {
    return "<rsb:info desc='Reads rows from the local temp-table store.'>"
        + "<input name='query' desc='The SELECT statement to run.' required='true' />"
        + "<input name='connection' desc='The store to use; empty for the temp-table store.' />"
        + "<output name='*' desc='One attribute per column of the row.' />"
        + "</rsb:info>";
  }
}
