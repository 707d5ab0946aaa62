/*
 * Builds statements that, on construction, run a runtime-key check using the connection's rtk
 * value and then clear that connection's pending-check flag.
 */
package belvomex.jdbc.odata;

import ValdaLia.BaseConnection;
import ValdaLia.BaseStatement;
import ValdaLia.InternalConnection;
import ValdaLia.LicenseManager;

import java.sql.SQLException;
import java.sql.Statement;

public class ODataStatement extends BaseStatement implements Statement {
    
    /*package*/ ODataStatement(BaseConnection connection) throws SQLException {
        super(connection);
        InternalConnection connectionObject = connection.internalConnection;
        int[] splashTime = new int[1];
        String runtimeKey = connectionObject.getProperty("rtk");
        LicenseManager.checkRuntimeKey(14, this.getClass(), runtimeKey, splashTime);
        connectionObject.licenseCheckPending = false;
        // Only a splash time from 1 to 30 inclusive sets trialLimit to 20; any other value leaves
        // it unchanged.
        if (splashTime[0] > 0 && splashTime[0] <= 30)
            connectionObject.trialLimit = 20;
    }
}
