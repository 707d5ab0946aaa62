package ValdaLia;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;
import belvomex.odata.RSBOperation;

/**
 * The tables of a connection, as SYS_TABLES.RSD lists them: the names in _connection.Tables, or
 * the entity sets and singletons of the service with their href and kind. With a tablename input
 * only the table of that name (ignoring case) is pushed.
 */
public class GetTablesOperation implements RSBOperation {
  public void exec(RSBContext context) throws RSBException {
    RSBItem connection = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
    String tableName = context.getInput("tablename");
    String tables = connection.getAttr("Tables");
    if (!FormatterContext.isNullOrEmpty(tables)) {
      String[] names = FormatterContext.split(tables, ",", true);
      for (int i = 0; i < names.length; i++) {
        if (matches(tableName, names[i])) {
          context.setOutput("TableName", names[i]);
          context.pushItem();
        }
      }
      return;
    }
    RSBItem input = context.createItem();
    input.setAttr("tablename", tableName);
    RSBItem[] entities = context.getFeed("odataadoListEntities", input);
    for (int i = 0; i < entities.length; i++) {
      if (matches(tableName, entities[i].getAttr("name"))) {
        context.setOutput("TableName", entities[i].getAttr("name"));
        context.setOutput("TableHref", entities[i].getAttr("href"));
        context.setOutput("TableKind", entities[i].getAttr("kind"));
        context.pushItem();
      }
    }
  }

  private static boolean matches(String wanted, String name) {
    return FormatterContext.isNullOrEmpty(wanted) || wanted.equalsIgnoreCase(name);
  }

  public String info() {
    return "<rsb:info desc='Lists the available tables.'>"
        + "<input name='tablename' desc='Only the table of this name.' />"
        + "<output name='TableName' /><output name='TableHref' /><output name='TableKind' />"
        + "</rsb:info>";
  }
}
