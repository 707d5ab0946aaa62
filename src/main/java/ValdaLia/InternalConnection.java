package ValdaLia;

import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The settings of one driver connection and the host run that its statements use. Property names
 * match without regard to case. The properties become the run's _connection item when it opens.
 */
public class InternalConnection {

    public String connectionUrl;

    public boolean licenseCheckPending = true;

    public int trialLimit;

    private final Hashtable<String, String> properties = new Hashtable<String, String>();

    private final ServiceContext host = new ServiceContext();

    public void setProperty(String name, String value) {
        properties.put(name.toLowerCase(), value);
    }

    public String getProperty(String name) {
        String value = properties.get(name.toLowerCase());
        return value == null ? "" : value;
    }

    /**
     * Copies the properties into the _connection item and runs the connection test of
     * SYS_CONNECT.RSD: odataadoTestConnection calling odataListEntities, whose rows must carry
     * odata:href.
     */
    public void open() throws RSBException {
        DataRow connection = host.getItemStore().getItem("_connection");
        for (Enumeration<String> names = properties.keys(); names.hasMoreElements();) {
            String name = names.nextElement();
            connection.setValue(name, properties.get(name));
        }
        RSBItem input = host.createItem();
        input.setAttr("operationname", "odataListEntities");
        input.setAttr("prefix", "odata");
        host.call("odataadoTestConnection", input, null);
    }

    /**
     * Runs a table operation in this connection's run and returns the items it pushed.
     */
    public RSBItem[] execute(String operation, RSBItem input) throws RSBException {
        return host.getFeed(operation, input);
    }

    public DataRow getQueryItem() {
        return host.getItemStore().getItem("_query");
    }

    public RSBItem createItem() {
        return host.createItem();
    }
}
