/*
 * Fetches column metadata for one entity set by running the operation whose name arrives in the
 * operationname input and then emitting the collected rows. The entity set is taken from
 * requestItem's tablename when present, otherwise from the query's table. Rows come back through
 * fireItem into results, which is cleared just before the call and read by pushColumns afterwards.
 */
package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.ItemAdapter;
import ValdaLia.DataRow;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;
import belvomex.odata.RSBOperation;

public class GetColumns extends Core implements RSBCallback, RSBOperation {
  public void exec(RSBContext context) throws RSBException {
    commonSetup(context);

    RSBLanguageService ls = (RSBLanguageService)context.getService("language.service");
    RSBItem _query = ls.getItem("_query");

    // An explicit tablename on requestItem takes precedence over the table of the current query.
    if (!FormatterContext.isNullOrEmpty(requestItem.getAttr("tablename")))
      requestItem.setAttr("entityset", requestItem.getAttr("tablename"));
    else
      requestItem.setAttr("entityset", _query.getAttr("table"));

    results.clear();
    // The operation to run is chosen by the caller through operationname, so this class serves
    // whichever column-listing operation is named.
    context.call(context.getInput("operationname"), requestItem, this);
    pushColumns();

  }

  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                     desc='Returns the columns for a specified table.'>");
    sb.append("<input name='tablename'       desc='The name of the table being searched.' required='true' />");
    sb.append("<input name='*'               desc='Various connection string properties, which may change.' />");
    sb.append("<output name='EntityName'                 desc='The underlying entity name.' />");
    sb.append("<output name='SchemaNamespace'            desc='The underlying schema namespace associated with the entity.' />");
    sb.append("<output name='int_ColumnName'             desc='The internal column name. For example: Address.Country.' />");
    sb.append("<output name='ColumnName'                 desc='The column name the user sees. For example: Address_Country.' />");
    sb.append("<output name='SystemDataType'             desc='The column type used by SQLite. For example: string.' />");
    sb.append("<output name='DataSourceDataType'         desc='The internal column type. For example: Schema.Address.Edm.String.' />");
    sb.append("<output name='IsKey'                      desc='Boolean indicating if the column is a key.' />");
    sb.append("<output name='IsReadOnly'                 desc='Boolean indicating if the column is read-only.' />");
    sb.append("<output name='Description'                desc='The description of the column.' />");
    sb.append("<output name='Required'                   desc='Boolean indicating if the column is required on inserts -- these map to the actual keys in the OData structure and not just the Id URL. There can be several of these, but they will always be included in the Id URL.' />");
    sb.append("</rsb:info>");

    return sb.toString();
  }

  /**
   * Each returned row is appended to results, and pushColumns emits these rows after the call.
   */
  public void fireItem(RSBItem _item) throws RSBException {
    DataRow row = ((ItemAdapter)_item).getRow();
    results.add(row);
  }
}
