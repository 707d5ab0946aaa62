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
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceContext implements RSBContext {
  // The items of one run, shared by every nested call.
  public static class ItemStore {
    private final Hashtable<String, DataRow> items = new Hashtable<>();

    public DataRow getItem(String name) {
      return items.get(name.toLowerCase());
    }
  }

  private static final AtomicInteger connections = new AtomicInteger();
  private static final Map<Class<?>, Map<String, String>> defaults = new ConcurrentHashMap<>();
  private static final Pattern INPUT = Pattern.compile("<input\\s([^>]*)>");

  private final ItemStore store;
  private final RSBItem input;
  private final RSBCallback sink;
  private final Map<String, String> inputDefaults;
  private RSBItem output = createItem();

  // A new run: fresh _connection and _query items, _connection.connectionobject set to an id.
  public ServiceContext() {
    this(new ItemStore(), null, null, new Hashtable<>());
    store.items.put("_connection", new DataRow());
    store.items.put("_query", new DataRow());
    store.getItem("_connection").setValue("connectionobject", "connection" + connections.incrementAndGet());
  }

  private ServiceContext(ItemStore store, RSBItem input, RSBCallback sink, Map<String, String> inputDefaults) {
    this.store = store;
    this.input = input == null ? createItem() : input;
    this.sink = sink;
    this.inputDefaults = inputDefaults;
  }

  public ItemStore getItemStore() {
    return store;
  }

  @Override
  public String getInput(String name) {
    String value = input.getAttr(name);
    if (value.length() == 0) {
      String d = inputDefaults.get(name.toLowerCase());
      return d == null ? "" : d;
    }
    return value;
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
    op.exec(new ServiceContext(store, input, callback, defaultsOf(op)));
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

  // The defaults the operation's info() declares for its inputs, read leniently: not every info()
  // string is well-formed XML.
  private static Map<String, String> defaultsOf(RSBOperation op) {
    return defaults.computeIfAbsent(op.getClass(), c -> {
      Map<String, String> map = new Hashtable<>();
      Matcher m = INPUT.matcher(op.info());
      while (m.find()) {
        String name = attribute(m.group(1), "name");
        String value = attribute(m.group(1), "default");
        if (name != null && value != null) {
          map.put(name.toLowerCase(), value);
        }
      }
      return map;
    });
  }

  private static String attribute(String attrs, String name) {
    Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s'\"/>]+))").matcher(attrs);
    if (!m.find()) {
      return null;
    }
    return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
  }
}
