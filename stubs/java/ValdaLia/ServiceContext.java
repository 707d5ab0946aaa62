// Stand-in for the host engine's context: runs operations by name and carries their inputs,
// outputs and the _connection and _query items of a run.
package ValdaLia;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;
import belvomex.odata.RSBOperation;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceContext implements RSBContext {
  // The items of one run, shared by every nested call.
  public static class ItemStore {
    private final Hashtable<String, DataRow> items = new Hashtable<>();

    public DataRow getItem(String name) {
      return items.get(name.toLowerCase());
    }
  }

  private static final AtomicInteger connections = new AtomicInteger();

  private final ItemStore store;
  private final RSBItem input;
  private final RSBCallback sink;
  private RSBItem output = createItem();

  // A new run: fresh _connection and _query items, _connection.connectionobject set to an id.
  public ServiceContext() {
    this(new ItemStore(), null, null);
    store.items.put("_connection", new DataRow());
    store.items.put("_query", new DataRow());
    store.getItem("_connection").setValue("connectionobject", "connection" + connections.incrementAndGet());
  }

  private ServiceContext(ItemStore store, RSBItem input, RSBCallback sink) {
    this.store = store;
    this.input = input == null ? createItem() : input;
    this.sink = sink;
  }

  public ItemStore getItemStore() {
    return store;
  }

  // What the caller gave, "" when absent: the defaults in an operation's info() are documentation.
  @Override
  public String getInput(String name) {
    return input.getAttr(name);
  }

  @Override
  public String getInput(String name, int index) {
    return ((ItemAdapter) input).getRow().getValue(name, index + 1);
  }

  @Override
  public int getInputCount(String name) {
    return input.getAttrCount(name);
  }

  @Override
  public RSBItem getInputItem() {
    return input;
  }

  @Override
  public RSBItem getOutputItem() {
    return output;
  }

  @Override
  public RSBItem createItem() {
    return new ItemAdapter(new DataRow());
  }

  @Override
  public void setOutput(String name, String value) {
    output.setAttr(name, value);
  }

  @Override
  public void setOutput(String name, String value, int index) {
    ((ItemAdapter) output).getRow().setValue(name, index + 1, value);
  }

  @Override
  public void pushItem() throws RSBException {
    RSBItem item = output;
    output = createItem();
    if (sink != null) {
      sink.fireItem(item);
    }
  }

  @Override
  public Object getService(String name) {
    if (!name.equalsIgnoreCase("language.service")) {
      return null;
    }
    return (RSBLanguageService) item -> {
      DataRow row = store.getItem(item);
      return row == null ? null : new ItemAdapter(row);
    };
  }

  @Override
  public void call(String operation, RSBItem input, RSBCallback callback) throws RSBException {
    RSBOperation op = createOperation(operation);
    op.exec(new ServiceContext(store, input, callback));
  }

  @Override
  public void call(String operation, RSBItem input, RSBCallback callback, Object arg4, Object arg5) throws RSBException {
    call(operation, input, callback);
  }

  @Override
  public RSBItem[] getFeed(String operation, RSBItem input) throws RSBException {
    Vector<RSBItem> items = new Vector<>();
    call(operation, input, items::add);
    return items.toArray(new RSBItem[0]);
  }

  // odataado<Name> is belvomex.odataadoops.<Name>, odata<Name> belvomex.odataops.<Name>, and
  // oauth<Name> one of the host's sign-in operations; each call gets a fresh instance.
  static RSBOperation createOperation(String name) throws RSBException {
    String[][] prefixes = {{"odataado", "belvomex.odataadoops."}, {"odata", "belvomex.odataops."},
        {"oauth", "belvomex.odata.OAuthOperations$"}};
    for (String[] p : prefixes) {
      if (name.startsWith(p[0]) && name.length() > p[0].length()) {
        try {
          Class<?> c = Class.forName(p[1] + name.substring(p[0].length()));
          if (RSBOperation.class.isAssignableFrom(c)) {
            return (RSBOperation) c.getDeclaredConstructor().newInstance();
          }
        } catch (ReflectiveOperationException e) {
          // not found under this prefix
        }
      }
    }
    throw new RSBException("OperationNotFound", "Unknown operation: " + name);
  }
}
