// Stand-in for the host engine's command line: runs one operation by name and prints every item
// it pushes.
package belvomex.odata;

import ValdaLia.DataRow;
import ValdaLia.ItemAdapter;
import ValdaLia.ServiceContext;

import java.util.Vector;

public class Host {
  // Host <operation> [name=value | name#=value | _connection.name=value | _query.name=value] ... [-- <operation> ...]
  // Operations separated by "--" run in turn in one run: they share its _connection and _query items
  // and its temp tables.
  public static void main(String[] args) {
    if (args.length == 0) {
      System.err.println("usage: Host <operation> [name=value] [_connection.name=value] [_query.name=value] ... [-- <operation> ...]");
      System.exit(2);
    }
    ServiceContext host = new ServiceContext();
    int start = 0;
    for (int end = 0; end <= args.length; end++) {
      if (end == args.length || args[end].equals("--")) {
        run(host, java.util.Arrays.copyOfRange(args, start, end));
        start = end + 1;
      }
    }
  }

  private static void run(ServiceContext host, String[] args) {
    RSBItem input = host.createItem();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      String name = eq < 0 ? args[i] : args[i].substring(0, eq);
      String value = eq < 0 ? "" : args[i].substring(eq + 1);
      String lower = name.toLowerCase();
      if (lower.startsWith("_connection.") || lower.startsWith("_query.")) {
        int dot = name.indexOf('.');
        host.getItemStore().getItem(name.substring(0, dot)).setValue(name.substring(dot + 1), value);
      } else {
        input.setAttr(name, value);
      }
    }
    int[] count = {0};
    try {
      host.call(args[0], input, item -> print(++count[0], ((ItemAdapter) item).getRow()));
    } catch (RSBException e) {
      System.err.println("Error " + e.getCode() + ": " + e.getMessage());
      System.exit(1);
    }
    System.out.println(count[0] + " item(s)");
  }

  // One line per value; a multi-valued attribute prints as name# once per value.
  private static void print(int n, DataRow row) {
    System.out.println("[" + n + "]");
    Vector names = row.getNames();
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.get(i);
      int values = row.getCount(name);
      for (int v = 1; v <= values; v++) {
        System.out.println("  " + name + (values > 1 ? "#" : "") + " = " + row.getValue(name, v));
      }
    }
  }
}
