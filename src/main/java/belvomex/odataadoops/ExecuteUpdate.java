/*
 * Updates OData entities in one of two modes, chosen by whether the query carries an UPDATESELECT
 * statement. Without it, column metadata is turned into property name, value and type attributes
 * on requestItem, an id is added, and a single odataUpdateRow call is made. With it, rows read
 * from a temporary table become one multipart batch body holding one PATCH or MERGE part per row
 * inside a single changeset, which is sent through odataExecuteBatch. The per-row outcomes are
 * then written into LastResultInfo#TEMP and the source temporary table is dropped. Every nested
 * call that passes this class as its callback is preceded by results.clear(), because fireItem
 * appends each returned row to that shared vector.
 */
package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.ItemAdapter;
import ValdaLia.ODataException;
import ValdaLia.ODataProperty;
import ValdaLia.DataRow;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;
import belvomex.odata.RSBOperation;

/**
 * Acts as its own callback, so rows from every nested context.call that passes this land in the
 * inherited results vector, and requestItem accumulates attributes across the calls made in one
 * exec.
 */
public class ExecuteUpdate extends Core implements RSBCallback, RSBOperation {
  public void exec(RSBContext context) throws RSBException {
    commonSetup(context);

    RSBLanguageService ls = (RSBLanguageService) context.getService("language.service");
    RSBItem _connection = ls.getItem("_connection");
    RSBItem _query = ls.getItem("_query");
    // Both flags use true as the fallback argument when the connection item lacks the attribute.
    boolean useIdUrl = FormatterContext.toBoolean(_connection.getAttr("useidurl"), true);
    boolean useEtags = FormatterContext.toBoolean(_connection.getAttr("useetags"), true);

    String updateSelect = _query.getAttr("UPDATESELECT");

    // An empty or missing UPDATESELECT selects the single-row path; anything else is treated as a
    // bulk statement over a temporary table.
    if (FormatterContext.isNullOrEmpty(updateSelect)) {
      // Basic update
      requestItem.setAttr("query:table", _query.getAttr("table"));
      requestItem.setAttr("connectionobject", _connection.getAttr("connectionobject"));

      results.clear();
      context.call("odataadoGetTableColumns", requestItem, this);

      // Each metadata row becomes at most one property; only the first row may set entityname and
      // schemanamespace, and only when both values are non-empty.
      for (int i=0; i<results.size(); i++) {
        DataRow row = (DataRow)results.elementAt(i);
        if (i == 0 && !FormatterContext.isNullOrEmpty(row.getValue("entityname")) && !FormatterContext.isNullOrEmpty(row.getValue("schemanamespace"))) {
          requestItem.setAttr("entityname", row.getValue("entityname"));
          requestItem.setAttr("schemanamespace", row.getValue("schemanamespace"));
        }
        // The data source type is preferred, and the system type is mapped through getEdmType only
        // when it is empty; a collection column then wraps whichever type was chosen, e.g. a type
        // T becomes "#Collection(T)".
        String dsType = row.getValue("other:datasourcedatatype");

        if (FormatterContext.isNullOrEmpty(dsType))
          dsType = getEdmType(row.getValue("systemdatatype"));

        String colName = row.getValue("other:int_columnname");
        boolean isCollection = false;
        if (!FormatterContext.isNullOrEmpty(row.getValue("other:iscollection")))
          isCollection = FormatterContext.toBoolean(row.getValue("other:iscollection"), false);
        if (isCollection)
          dsType = "#Collection(" + dsType + ")";

        // Columns whose internal name starts with "BelvoMex." are never sent as properties.
        if (!FormatterContext.isNullOrEmpty(colName) && colName.startsWith("BelvoMex.")) {
          continue;
        } else {
          // Without an internal name the visible column name is sent instead, and "id" or "etag"
          // in any letter case is dropped while the matching useIdUrl or useEtags flag is on.
          if (FormatterContext.isNullOrEmpty(colName)) {
            colName = row.getValue("columnname");
            if ((colName.toLowerCase().equals("id") && useIdUrl) ||
                (colName.toLowerCase().equals("etag") && useEtags) )
              continue;
          }

          // Only columns whose input value is non-empty are sent, so an absent or blank input
          // leaves that property out of the update entirely, and the three attributes are always
          // written together for one column.
          if (!FormatterContext.isNullOrEmpty(context.getInput(row.getValue("columnname")))) {
            requestItem.setAttr("propertyname#", colName);
            requestItem.setAttr("propertyvalue#", context.getInput(row.getValue("columnname")));
            requestItem.setAttr("propertytype#", dsType);
          }
        }
      }

      // Build the ID and add it to the request item
      requestItem.setAttr("entityset", _query.getAttr("table"));
      // The entityset attribute must be set before this line because requestItem itself is passed
      // to getIdUrl.
      requestItem.setAttr("id", getIdUrl(false, requestItem));

      appendDetectedODataVersion(requestItem);

      // Execute
      results.clear();
      context.call("odataUpdateRow", requestItem, this);

      // Set the ID output parameter. This isn't returned in most formats, so that's why it's being set here.
      if (useIdUrl) {
        // When the update response carries no entry:id, the caller's own id input is echoed as the
        // id output.
        if (results.size() > 0) {
          DataRow row = (DataRow)results.elementAt(0);
          if (FormatterContext.isNullOrEmpty(row.getValue("entry:id")))
            context.setOutput("id", context.getInput("id"));
        }
      }

      pushResults();
    } else {
      // UPDATESELECT mode -- bulk operations
      String batchId = UUID.randomUUID().toString();

      // The batch body starts with the batch boundary, and a nested changeset boundary follows;
      // both boundaries use random UUIDs, so their markers are unlikely to appear inside the row
      // payloads.
      StringBuilder batchData = new StringBuilder();
      batchData.append("--batch_" + batchId + "\r\n");

      String changesetId = UUID.randomUUID().toString();
      batchData.append("Content-Type: multipart/mixed; boundary=changeset_" + changesetId + "\r\n\r\n");

      // Locate the name of the table we need for this bulk table
      String tableName = "";
      // The table name is everything after the first " FROM " (case-sensitive), so the statement
      // must end with a bracketed temp name, e.g. "SELECT * FROM [Orders#TEMP]" gives
      // "[Orders#TEMP]", then tempName "Orders#TEMP" and etName "Orders"; a name with no "#" makes
      // the substring at the etName step throw.
      if (updateSelect.indexOf(" FROM ") > 0)
        tableName = updateSelect.substring(updateSelect.indexOf(" FROM ") + 6);
      if (tableName.equals(""))
        throw new ODataException("Unable to determine the name of the temporary table used to perform the bulk operation!");

      String ns = "";
      String tempName = tableName.substring(1, tableName.length() - 1);  // remove the []
      String etName = tempName.substring(0, tempName.indexOf("#"));  // strip the temp table suffix
      String url = _connection.getAttr("url");
      if (url.indexOf("/") > 0) {
        ns = url.substring(url.indexOf("/"));
        ns = url.substring(0, url.indexOf("/") - 1);
      }
      // This starting value is replaced by the first column row's detected_odata_version further
      // down, again with 4.0 as the fallback, so that row decides PATCH versus MERGE and the
      // request format.
      double odataVersion = 4.0; // default
      if (!FormatterContext.isNullOrEmpty(_connection.getAttr("odataversion")))
        odataVersion = FormatterContext.toDouble(_connection.getAttr("odataversion"), 4.0);

      // Find the information for this table
      requestItem.setAttr("tablename", etName);
      requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
      results.clear();
      context.call("odataadoGetTables", requestItem, this);
      if (results.size() == 0)
        throw new ODataException("Unable to find a table that matches " + etName + ".");

      // Only the first matching table is used; when it has no tablehref, the entity URL is built
      // as baseUrl followed by the table name.
      String name = ((DataRow)results.elementAt(0)).getValue("tablename");
      url = ((DataRow)results.elementAt(0)).getValue("tablehref");
      if (FormatterContext.isNullOrEmpty(url)) url = baseUrl + name;
      // The host is the URL without the scheme or the path, which is the part between :// and the next /
      String host = url.substring(url.indexOf("://") + 3);
      if (host.indexOf("/") > -1)
        host = host.substring(0, host.indexOf("/"));

      String idPrefix = "";
      String idPostfix = "";

      // columnTable maps the lowercased visible column name to its ODataProperty, and keyTable
      // maps each key column's internal name to its visible name, which is later used to read key
      // values from data rows.
      Hashtable columnTable = new Hashtable(); // Stores a table of columns
      Hashtable keyTable = new Hashtable(); // Stores a table of the key columns

      // Get the columns for the entity
      requestItem.setAttr("query:table", name);
      requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
      results.clear();
      context.call("odataadoGetTableColumns", requestItem, this);
      // Schema and entity names come from the first column row; with no column rows, elementAt(0)
      // throws ArrayIndexOutOfBoundsException.
      String schemaname = ((DataRow)results.elementAt(0)).getValue("schemanamespace");
      String entityname = ((DataRow)results.elementAt(0)).getValue("entityname");

      for (int i=0; i<results.size(); i++) {
        DataRow row = (DataRow)results.elementAt(i);
        ODataProperty column = new ODataProperty();
        column.name = row.getValue("columnname");
        column.internalName = row.getValue("other:int_ColumnName");
        // "BelvoMex." columns are skipped before being recorded, so they never reach columnTable or
        // keyTable.
        if (column.internalName.startsWith("BelvoMex."))
          continue;
        column.systemType = row.getValue("SystemDataType");
        column.dataType = row.getValue("other:DataSourceDataType");
        column.schemaNamespace = row.getValue("SchemaNamespace");
        boolean isKey = FormatterContext.toBoolean(row.getValue("iskey"), false);
        if (!FormatterContext.isNullOrEmpty(row.getValue("other:iscollection")))
          column.isCollection = FormatterContext.toBoolean(row.getValue("other:iscollection"), false);
        column.isKey = isKey;
        if (isKey)
          keyTable.put(column.internalName, column.name);

        columnTable.put(column.name.toLowerCase(), column);
        if (i == 0)
          odataVersion = FormatterContext.toDouble(row.getValue("detected_odata_version"), 4.0);
      }

      // JSON is chosen only when dataformat equals "JSON" ignoring case and the version is at
      // least 4.0, so "json" on a 3.0 service still sends Atom XML.
      String requestFormat = "application/atom+xml"; // default
      if (!FormatterContext.isNullOrEmpty(_connection.getAttr("dataformat")) && _connection.getAttr("dataformat").toUpperCase().equals("JSON") && odataVersion >= 4.0)
        requestFormat = "application/json";

      // Holds one identity Hashtable per data row in row order, which is later paired by index
      // with the batch responses.
      Vector ids = new Vector();

      // A separate item runs the UPDATESELECT query, so the attributes gathered on requestItem are
      // not sent with the data read.
      RSBItem _requestItem = context.createItem();
      _requestItem.setAttr("query", updateSelect);
      _requestItem.setAttr("connection", "");
      results.clear();
      context.call("odataadoGetData", _requestItem, this, null, null);

      if (results.size() > 0) {
        Vector columns = ((DataRow)results.get(0)).getNames("*");

        for (int i=0; i<results.size(); i++) {
          DataRow row = (DataRow)results.elementAt(i);
          String etag = row.getValue("etag");

          String idUrl = getIdUrl(columnTable, row, url, odataVersion);

          batchData.append("--changeset_" + changesetId + "\r\n");
          batchData.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n");
          // Content-ID is the 1-based row position, e.g. the third row gets "Content-ID: 3", so
          // each part is numbered in the order the rows were read.
          batchData.append(((odataVersion >= 4.0) ? "PATCH " : "MERGE ") + idUrl + " HTTP/1.1\r\nHost: " + host + "\r\nAccept-Encoding: gzip, deflate\r\nContent-Type: " + requestFormat + "\r\nContent-ID: " + (i + 1) + "\r\n");
          if (requestFormat.equals("application/atom+xml"))
            batchData.append("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n");
          else
            batchData.append("accept: application/json\r\n");

          // eTags
          if (useEtags) {
            // With etags on, a row without an etag sends "If-Match: *", which matches any current
            // version of the entity.
            if (!FormatterContext.isNullOrEmpty(etag))
              batchData.append("If-Match: " + etag + "\r\n");
            else
              batchData.append("If-Match: *\r\n");
          }

          // The request line and this header both ask for PATCH on 4.0+ and MERGE below it, so
          // only the supplied properties change.
          if (odataVersion >= 4.0)
            batchData.append("x-http-method: PATCH\r\n\r\n");
          else
            batchData.append("x-http-method: MERGE\r\n\r\n");

          // In id-URL mode a row is identified by its id URL; otherwise it is identified by the
          // value of every key column, read from the row under the key's visible name.
          if (useIdUrl) {
            Hashtable ht = new Hashtable();
            ht.put("Id", idUrl);
            ids.add(ht);
          } else {
            String keyName = "";
            Hashtable ht = new Hashtable();
            for (Enumeration en = keyTable.keys(); en.hasMoreElements(); ) {
              keyName = (String)keyTable.get(en.nextElement());
              ht.put(keyName, row.getValue(keyName));
            }
            ids.add(ht);
          }

          Vector props = new Vector();
          Hashtable values = new Hashtable();

          // The props and values tables are filled from this row, the columns list and the column
          // metadata, and they then feed the XML or JSON body builder that matches the request
          // format.
          buildPropertyTables(props, values, row, columns, columnTable);

          // Build the update
          String propString = "";
          if (requestFormat.equals("application/atom+xml"))
            propString = buildUpdateXML(props, values, odataVersion, schemaname, entityname, idUrl);
          else
            propString = buildUpdateJSON(props, values, odataVersion, schemaname, entityname, idUrl);
          batchData.append(propString + "\r\n\r\n");
        }
      }

      // The changeset is closed before the batch, and each closing marker ends with "--".
      batchData.append("--changeset_" + changesetId + "--\r\n\r\n");
      batchData.append("--batch_" + batchId + "--\r\n");

      // Build the batch request
      requestItem.setAttr("batchid", batchId);
      requestItem.setAttr("postdata", batchData.toString());
      requestItem.setAttr("continueonerror", _connection.getAttr("continueonerror"));

      appendDetectedODataVersion(requestItem);

      // Execute
      results.clear();
      context.call("odataExecuteBatch", requestItem, this);

      RSBItem itm = context.createItem();
      // The three statements in this section pass a null callback and do not clear results, so the
      // batch responses stay in results for the pairing loop below; the table is dropped first so
      // it holds only this run's outcomes.
      itm.setAttr("query", "DROP TABLE IF EXISTS LastResultInfo#TEMP");
      itm.setAttr("connection", "");
      context.call("odataadoExecuteStatement", itm, null, null, null);

      if (useIdUrl)
        itm.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (Id String(2000), Success Boolean, ErrorMessage String(2000))");
      else {
        // Key mode creates one String(255) column per key, e.g. keys OrderID and Line give
        // "OrderID String(255), Line String(255), Success Boolean, ErrorMessage String(2000)".
        String keyName = "";
        String qry = "";
        for (Enumeration en = keyTable.keys(); en.hasMoreElements(); ) {
          if (qry.length() > 0)
            qry += ", ";
          keyName = (String)keyTable.get(en.nextElement());
          qry += keyName + " String(255)";
        }
        qry += ", Success Boolean, ErrorMessage String(2000)";
        itm.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (" + qry + ")");
      }

      itm.setAttr("connection", "");
      context.call("odataadoExecuteStatement", itm, null, null, null);

      // The row count is capped at the smaller of the response count and the id count, e.g. 5 rows
      // and 3 responses give 3 inserts, so indexing stays within both vectors.
      int numRows = results.size();
      if (results.size() > ids.size())
        numRows = ids.size();

      for (int i=0; i<numRows; i++) {
        Hashtable ht = (Hashtable)ids.elementAt(i);
        DataRow row = (DataRow)results.get(i);
        String qry = "";

        if (useIdUrl) {
          String id = SQLEscape((String)ht.get("Id"));
          String errorMessage = SQLEscape(row.getValue("error_message"));
          // A row counts as successful exactly when its escaped error_message is empty, and the
          // boolean is inserted as the quoted text 'true' or 'false'.
          boolean success = FormatterContext.isNullOrEmpty(errorMessage);
          qry = "INSERT INTO LastResultInfo#TEMP (Id, Success, ErrorMessage) VALUES ('" + id + "', '" + success + "', '" + errorMessage + "')";
        } else {
          String names = "";
          String values = "";
          names += "Success, ErrorMessage";
          values += "'" + FormatterContext.isNullOrEmpty(row.getValue("error_message")) + "', '" + SQLEscape(row.getValue("error_message")) + "'";
          String keyName = "";
          for (Enumeration en = keyTable.keys(); en.hasMoreElements(); ) {
            values += ", ";
            names += ", ";
            keyName = (String)keyTable.get(en.nextElement());
            values += "'" + SQLEscape((String)ht.get(keyName)) + "'";
            names += keyName;
          }
          qry = "INSERT INTO LastResultInfo#TEMP (" + names + ") VALUES (" + values + ")";
        }

        itm.setAttr("query", qry);
        itm.setAttr("connection", "");
        context.call("odataadoExecuteStatement", itm, null, null, null);
      }

      // The source temporary table is dropped last, after all result rows have been recorded.
      itm.setAttr("query", "DROP TABLE " + tableName);
      itm.setAttr("connection", "");
      results.clear();
      context.call("odataadoExecuteStatement", itm, this, null, null);
    }
  }

  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
    sb.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    sb.append("<output name='id'             desc='Id of the returned entity.' />");
    sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
    sb.append("</rsb:info>");

    return sb.toString();
  }

  /**
   * The cast assumes every fired item is an ItemAdapter; its DataRow is appended to results for
   * whichever call is in progress.
   */
  public void fireItem(RSBItem _item) throws RSBException {
    DataRow row = ((ItemAdapter)_item).getRow();
    results.add(row);
  }
}
