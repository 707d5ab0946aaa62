/*
 * exec rewrites the query input with TempTableStore.bracketNames, borrows the run's shared
 * connection and executes it there. SQL errors surface as RSBException through
 * TempTableStore.failure.
 */
package ValdaLia;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the query input's statement (CREATE, INSERT, UPDATE, DELETE, DROP) on the run's temp-table
 * store. It pushes nothing.
 */
public class StatementOperation implements RSBOperation {
  public void exec(RSBContext context) throws RSBException {
    String sql = TempTableStore.bracketNames(context.getInput("query"));
    // try-with-resources closes only the Statement; the connection stays open in the store for
    // later operations of the same run.
    try (Statement st = TempTableStore.open(context).createStatement()) {
      st.execute(sql);
    } catch (SQLException e) {
      throw TempTableStore.failure(e);
    }
  }

  public String info() {
    return "<rsb:info desc='Runs a statement on the local temp-table store.'>"
        + "<input name='query' desc='The statement to run.' required='true' />"
        + "<input name='connection' desc='The store to use; empty for the temp-table store.' />"
        + "</rsb:info>";
  }
}
