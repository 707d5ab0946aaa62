package ValdaLia;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBOperation;

/**
 * The columns of one table, as SYS_TABLECOLUMNS.RSD lists them: odataadoGetColumns over
 * odataDescribeEntity, with Edm.Time columns typed as time. The table is the query:table input,
 * or else tablename.
 */
public class GetTableColumnsOperation implements RSBOperation {
  public void exec(RSBContext context) throws RSBException {
    String table = context.getInput("query:table");
    if (FormatterContext.isNullOrEmpty(table))
      table = context.getInput("tablename");
    RSBItem global = context.createItem();
    global.setAttr("TableName", table);
    global.setAttr("operationname", "odataDescribeEntity");
    RSBItem[] columns = context.getFeed("odataadoGetColumns", global);
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getAttr("other:DataSourceDataType").equals("Edm.Time"))
        columns[i].setAttr("SystemDataType", "time");
      context.getOutputItem().copyFrom(columns[i]);
      context.pushItem();
    }
  }

  public String info() {
    return "<rsb:info desc='Lists the columns of a table.'>"
        + "<input name='query:table' desc='The name of the table to describe.' />"
        + "<output name='ColumnName' /><output name='IsKey' /><output name='SystemDataType' />"
        + "<output name='IsReadOnly' /><output name='Description' />"
        + "</rsb:info>";
  }
}
