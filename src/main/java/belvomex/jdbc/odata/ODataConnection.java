package belvomex.jdbc.odata;

import ValdaLia.BaseConnection;
import ValdaLia.InternalConnection;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connection ODataDriver returns. Each statement it makes passes the licence check first.
 */
public class ODataConnection extends BaseConnection {

    ODataConnection(InternalConnection internalConnection) {
        super(internalConnection);
    }

    public Statement createStatement() throws SQLException {
        return new ODataStatement(this);
    }
}
