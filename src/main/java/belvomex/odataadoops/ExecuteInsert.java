/*
 * Inserts rows into an OData entity set, either in bulk from a temporary table or as a single
 * entity built from the operation inputs. A bulk insert runs when the query carries an
 * INSERTSELECT statement. It looks up the target table and its columns, reads every row of the
 * temp table, and sends each row as one POST inside a single multipart batch changeset. The
 * outcomes are then written into LastResultInfo#TEMP and the temp table is dropped. A single
 * insert gathers column metadata, attaches each non-empty input as a typed property, calls
 * odataAdd and pushes the returned rows. Every backend call that passes this object as callback
 * collects rows through fireItem into the shared results list, so each such call is preceded by a
 * clear.
 */
package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.ODataException;
import ValdaLia.ODataProperty;
import ValdaLia.ItemAdapter;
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

public class ExecuteInsert extends Core implements RSBCallback,RSBOperation
{
  public void exec(RSBContext rsbContext) throws RSBException
  {
    //Common set up prep work
    commonSetup(rsbContext);

    // _connection supplies the connection attributes read below (url, useidurl, useetags,
    // odataversion, dataformat, continueonerror). _query supplies either INSERTSELECT for a bulk
    // insert or table for a single insert.
    RSBLanguageService langServ = (RSBLanguageService)rsbContext.getService("language.service");
    RSBItem conn = langServ.getItem("_connection");
    RSBItem query = langServ.getItem("_query");

    // Both flags are read with true as the default value. useIdUrl decides the LastResultInfo#TEMP
    // layout, whether Id columns are skipped and whether a missing entry:id is filled in. useEtags
    // only decides whether an ETag column is skipped.
    boolean useIdUrl = FormatterContext.toBoolean(conn.getAttr("useidurl"), true);
    boolean useEtags = FormatterContext.toBoolean(conn.getAttr("useetags"), true);

    String testQuery = query.getAttr("INSERTSELECT");

    if (!FormatterContext.isNullOrEmpty(testQuery))
    {
      // These are two independent random boundaries, one for the outer batch and one for the inner
      // changeset. The batch part declares the changeset as its content, so every POST appended
      // below sits inside one changeset.
      String uniqueId = UUID.randomUUID().toString();
      StringBuilder postData = new StringBuilder();

      postData.append("--batch_" + uniqueId + "\r\n");

      String changesetId = UUID.randomUUID().toString();
      postData.append("Content-Type: multipart/mixed; boundary=changeset_" + changesetId + "\r\n\r\n");

      String tempTable = "";
      // Everything after the first case-sensitive " FROM " is taken as the temp table name, e.g.
      // "SELECT * FROM [Orders#TEMP]" gives "[Orders#TEMP]". A query without it, or one that
      // starts with it, leaves the name empty and fails just below.
      if (testQuery.indexOf(" FROM ") > 0)
      {
        tempTable = testQuery.substring(testQuery.indexOf(" FROM ") + 6);
      }

      if (tempTable.equals(""))
        throw new ODataException("Unable to determine the name of the temporary table used to perform the bulk operation!");

      String tableSchema = "";
      // The first and last characters are stripped and the text before '#' names the real table:
      // "[Orders#TEMP]" becomes "Orders#TEMP" and then "Orders". A name with no '#' makes indexOf
      // return -1, and substring then throws.
      String tempName = tempTable.substring(1, tempTable.length() - 1);
      String tableName = tempName.substring(0, tempName.indexOf("#"));

      String host = conn.getAttr("url");
      String relHostPath = "/";
      if (host.indexOf("/") > 0)
      {
        relHostPath = host.substring(host.indexOf("/"));
        host = host.substring(0, host.indexOf("/") - 1);
      }

      // The version defaults to 4.0. JSON is chosen only when dataformat equals JSON in any case
      // and the version is at least 4.0. For example, dataformat "json" with odataversion 3.0
      // still sends Atom XML.
      double odataVer = 4.0;
      if (!FormatterContext.isNullOrEmpty(conn.getAttr("odataversion")))
        odataVer = FormatterContext.toDouble(conn.getAttr("odataversion"), 4.0);

      String dataFormat = "application/atom+xml";
      if (!FormatterContext.isNullOrEmpty(conn.getAttr("dataformat")))
        if (conn.getAttr("dataformat").toUpperCase().equals("JSON") && odataVer >= 4.0)
          dataFormat = "application/json";

      //Look up the table the temp table was created for
      requestItem.setAttr("tablename", tableName);
      requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(rsbContext));

      // fireItem appends to the shared results, so it is cleared before every call that
      // passes this as the callback.
      this.results.clear();
      rsbContext.call("odataadoGetTables", requestItem, this);

      if (results.size() == 0)
      {
        throw new ODataException("Unable to find a table that matches " + tableName + ".");
      }

      // Only the first matching table row is used. When it has no tablehref, the URL is built by
      // appending the resolved name to baseUrl.
      String newTableName = ((DataRow) this.results.elementAt(0)).getValue("tablename");
      String tableUrl = ((DataRow) this.results.elementAt(0)).getValue("tablehref");
      if (FormatterContext.isNullOrEmpty(tableUrl)) tableUrl = baseUrl + newTableName;

      String hostUrl = tableUrl.substring(tableUrl.indexOf("://") + 3);
      if (hostUrl.indexOf("/") > -1)
        hostUrl = hostUrl.substring(0, hostUrl.indexOf("/"));

      String idColName = "";
      String idFieldName = "";

      // fieldNames maps each lower-cased column name to its ODataProperty metadata for payload
      // building. keyFields maps the internal name to the column name for key columns only; it
      // later shapes and fills LastResultInfo#TEMP.
      Hashtable fieldNames = new Hashtable();
      Hashtable keyFields = new Hashtable();

      //Get information about the table and to determine keys and column names
      requestItem.setAttr("query:table", newTableName);
      requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(rsbContext));

      this.results.clear();
      rsbContext.call("odataadoGetTableColumns", requestItem, this);

      // The namespace and entity name are taken from the first column row. elementAt(0) throws if
      // the column lookup returned no rows.
      String namespace = ((DataRow) this.results.elementAt(0)).getValue("schemanamespace");
      String entityName = ((DataRow) this.results.elementAt(0)).getValue("entityname");

      //First, we need to enumerate the columns in the table.
      for (int i = 0; i < results.size(); i++)
      {
        DataRow dr = (DataRow)results.elementAt(i);

        ODataProperty ci = new ODataProperty();

        ci.name = dr.getValue("columnname");
        ci.internalName = dr.getValue("other:int_ColumnName");

        // Columns whose internal name starts with "BelvoMex." are left out of both maps, so they
        // are neither sent nor recorded as keys.
        if (ci.internalName.startsWith("BelvoMex."))
          continue;

        ci.systemType = dr.getValue("SystemDataType");
        ci.dataType = dr.getValue("other:DataSourceDataType");
        ci.schemaNamespace = dr.getValue("SchemaNamespace");

        if (!FormatterContext.isNullOrEmpty(dr.getValue("other:iscollection")))
          ci.isCollection = FormatterContext.toBoolean(dr.getValue("other:iscollection"), false);

        if (FormatterContext.toBoolean(dr.getValue("iskey"), false))
        {
          keyFields.put(ci.internalName, ci.name);
        }

        // Names are keyed in lower case, so a later column whose name differs only in case
        // replaces the earlier one.
        fieldNames.put(ci.name.toLowerCase(), ci);
      }

      //Now get the data out of the temp table
      RSBItem temp_query = this.context.createItem();
      // The temp table query runs with an empty connection attribute. Each row it returns becomes
      // one POST in the batch.
      temp_query.setAttr("query", testQuery);
      temp_query.setAttr("connection", "");

      this.results.clear();
      this.context.call("odataadoGetData", temp_query, this, null, null);

      if (this.results.size() > 0)
      {
        // Column names are read once from the first row and reused for every row, so all rows are
        // expected to share the same columns.
        Vector cols = ((DataRow) this.results.get(0)).getNames("*");

        for (int m = 0; m < this.results.size(); m++)
        {
          DataRow dataRow = (DataRow) this.results.elementAt(m);

          // POST each item
          postData.append("--changeset_" + changesetId + "\r\n");
          postData.append("Content-Type: application/http\r\n");
          postData.append("Content-Transfer-Encoding: binary\r\n\r\n");
          postData.append("POST " + tableUrl + "/ HTTP/1.1\r\n");
          postData.append("Host: " + hostUrl + "\r\n");
          postData.append("Accept-Encoding: gzip, deflate\r\n");
          postData.append("Content-Type: " + dataFormat + "\r\n");
          postData.append("Content-ID: " + (m+1) + "\r\n");

          // The Accept header follows the chosen body format. Its trailing blank line ends the
          // part headers before the payload.
          if (dataFormat.equals("application/atom+xml"))
          {
            postData.append("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n\r\n");
          }
          else
          {
            postData.append("accept: application/json\r\n\r\n");
          }

          // Fresh collections are made for each row and filled by buildPropertyTables from the
          // row, its column names and fieldNames. They are then serialized as Atom XML or JSON to
          // match the Content-Type written above.
          Vector fieldList = new Vector();
          Hashtable valueList = new Hashtable();
          
          buildPropertyTables(fieldList, valueList, dataRow, cols, fieldNames);

          String payload = "";

          if (dataFormat.equals("application/atom+xml"))
            payload = buildInsertXML(fieldList, valueList, odataVer, namespace, entityName);
          else
            payload = buildInsertJSON(fieldList, valueList, odataVer, namespace, entityName);

          postData.append(payload + "\r\n\r\n");
        }
      }

      // The closing changeset and batch delimiters end in "--". They are written even when the
      // temp table held no rows, which leaves an empty changeset.
      postData.append("--changeset_" + changesetId + "--\r\n\r\n");

      postData.append("--batch_" + uniqueId + "--\r\n");

      // batchid must match the boundary used inside postData. continueonerror is passed through
      // from the connection unchanged.
      requestItem.setAttr("batchid", uniqueId);
      requestItem.setAttr("postdata", postData.toString());
      requestItem.setAttr("continueonerror", conn.getAttr("continueonerror"));

      appendDetectedODataVersion(requestItem);

      this.results.clear();
      rsbContext.call("odataExecuteBatch", requestItem, this);

      //Build the temp table now.
      RSBItem temp_request = this.context.createItem();

      //First, drop the table, if we have one
      temp_request.setAttr("query", "DROP TABLE IF EXISTS LastResultInfo#TEMP");
      temp_request.setAttr("connection", "");

      // These statement calls pass no callback, so results still holds the batch results that
      // the loop below reads.
      this.context.call("odataadoExecuteStatement", temp_request, null, null, null);

      // With useIdUrl the table holds an Id per result. Otherwise it gets one String(255) column
      // per key, named by its column name, then Success and ErrorMessage. For example, keys
      // OrderID and Line give "OrderID String(255), Line String(255), Success Boolean,
      // ErrorMessage String(2000)".
      if (useIdUrl)
      {
        //Then, recreate it
        temp_request.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (Id String(2000), Success Boolean, ErrorMessage String(2000))");
      }
      else
      {
        Enumeration keys = keyFields.keys();

        String keyColumns = "";

        while (keys.hasMoreElements())
        {
          if (keyColumns.length() > 0)
            keyColumns += ", ";

          String curKey = (String)keys.nextElement();
          String curKeyName = (String)keyFields.get(curKey);

          keyColumns += curKeyName + " String(255)";
        }

        keyColumns += ", Success Boolean, ErrorMessage String(2000)";

        temp_request.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (" + keyColumns + ")");
      }

      temp_request.setAttr("connection", "");
      this.context.call("odataadoExecuteStatement", temp_request, null, null, null);

      //... and fill it up again
      for (int i = 0; i < this.results.size(); i++)
      {
        DataRow dr = (DataRow)this.results.get(i);

        // The id comes from entry:id. Success is true exactly when the escaped error_message is
        // empty, and it is written as the quoted text 'true' or 'false'.
        if (useIdUrl)
        {
          String val = SQLEscape(dr.getValue("entry:id"));

          String msg = SQLEscape(dr.getValue("error_message"));

          boolean success = FormatterContext.isNullOrEmpty(msg);

          temp_request.setAttr("query", "INSERT INTO LastResultInfo#TEMP (Id, Success, ErrorMessage) VALUES ('" + val + "', '" + success + "', '" + msg + "')");
        }
        else
        {
          // cols and vals are built in the same pass over keyFields, so each key value lands under
          // its own column even though Hashtable enumeration order is not fixed.
          StringBuilder vals = new StringBuilder();
          StringBuilder cols = new StringBuilder();

          cols.append("Success, ErrorMessage");

          //We need to populate both success and any key values, if we need to
          vals.append("'"+FormatterContext.isNullOrEmpty(dr.getValue("error_message"))+"', '"+SQLEscape(dr.getValue("error_message"))+"'");

          Enumeration keys = keyFields.keys();

          while (keys.hasMoreElements())
          {
            vals.append(", ");
            cols.append(", ");

            String curKey = (String)keys.nextElement();
            String curKeyName = (String)keyFields.get(curKey);

            // Key values are read from the result's "properties:" attribute named by the internal
            // column name, while the column written is the display name.
            vals.append("'" + SQLEscape(dr.getValue("properties:" + curKey)) + "'");
            cols.append(curKeyName);
          }

          temp_request.setAttr("query", "INSERT INTO LastResultInfo#TEMP (" + cols.toString() + ") VALUES (" + vals.toString() + ")");
        }

        temp_request.setAttr("connection", "");
        this.context.call("odataadoExecuteStatement", temp_request, null, null, null);
      }

      //Lastly, drop the temp table so it doesn't clutter things up
      temp_request.setAttr("query", "DROP TABLE " + tempTable);
      temp_request.setAttr("connection", "");
      // results is cleared and passed as callback here, so after exec the batch result rows are
      // gone and the outcome is kept only in LastResultInfo#TEMP. The bulk path pushes no output
      // items.
      this.results.clear();
      this.context.call("odataadoExecuteStatement", temp_request, this, null, null);
    }
    else
    {
      //This is a single item insert.  We need to build a single row element.
      //First, grab the information about the columns from the server
      this.requestItem.setAttr("query:table", query.getAttr("table"));
      this.requestItem.setAttr("connectionobject", conn.getAttr("connectionobject"));

      this.results.clear();
      // This column metadata decides which inputs are sent, under which property name and with
      // what type.
      rsbContext.call("odataadoGetTableColumns", this.requestItem, this);

      for (int i = 0; i < this.results.size(); i++)
      {
        DataRow dr = (DataRow)this.results.elementAt(i);

        //Add some attributes to the request, to specify namespace and entity name
        if (i == 0 && !FormatterContext.isNullOrEmpty(dr.getValue("entityname")) && !FormatterContext.isNullOrEmpty(dr.getValue("schemanamespace")))
        {
          // Only the first column row can supply entityname and schemanamespace, and only when
          // both values are non-empty.
          this.requestItem.setAttr("entityname", dr.getValue("entityname"));
          this.requestItem.setAttr("schemanamespace", dr.getValue("schemanamespace"));
        }

        // The type is the data source type if one is given, otherwise the EDM type mapped from the
        // system type. Collection columns are then wrapped, e.g. "Edm.String" becomes
        // "#Collection(Edm.String)".
        String type = dr.getValue("other:datasourcedatatype");

        if (FormatterContext.isNullOrEmpty(type))
          type = this.getEdmType(dr.getValue("systemdatatype"));

        String colName = dr.getValue("other:int_columnname");

        boolean isCollection = false;
        if (!FormatterContext.isNullOrEmpty(dr.getValue("other:iscollection")))
          isCollection = FormatterContext.toBoolean(dr.getValue("other:iscollection"), false);

        if (isCollection)
          type = "#Collection(" + type + ")";

        //If we're excluding the Id field and Etag field, do so only if we're returning the data via the ID property
        if (FormatterContext.isNullOrEmpty(colName) || !colName.startsWith("BelvoMex."))
        {
          //We don't know the name of his Id column, so we need to check it, just in case
          if (FormatterContext.isNullOrEmpty(colName))
          {
            // Without an internal name, the column name is used instead. A column named id or etag
            // (in any case) is then skipped when useIdUrl or useEtags is on. Columns that have an
            // internal name are never skipped this way.
            colName = dr.getValue("columnname");

            if ((colName.toLowerCase().equals("id") && useIdUrl) || (colName.toLowerCase().equals("etag") && useEtags))
            {
              continue;
            }
          }

          // Inputs are looked up by column name, and a column with an empty input is left out of
          // the request. The property name sent is the internal name when one exists.
          if (!FormatterContext.isNullOrEmpty(this.context.getInput(dr.getValue("columnname"))))
          {
            this.requestItem.setAttr("propertyname#", colName);
            this.requestItem.setAttr("propertyvalue#", this.context.getInput(dr.getValue("columnname")));
            this.requestItem.setAttr("propertytype#", type);
          }
        }
      }

      this.requestItem.setAttr("entityset", query.getAttr("table"));
      // The entity set is the query's table. The id is computed by getIdUrl after the property
      // loop has set the request attributes.
      this.requestItem.setAttr("id", getIdUrl(false, this.requestItem));

      appendDetectedODataVersion(requestItem);

      this.results.clear();
      rsbContext.call("odataAdd", this.requestItem, this);
      
      // Only the first returned row is checked. If it lacks entry:id, one is computed from that
      // row with getIdUrl(true, ...), so the pushed row carries an id.
      if (useIdUrl && this.results.size() > 0)
      {
        DataRow retval = (DataRow)this.results.elementAt(0);

        if (FormatterContext.isNullOrEmpty(retval.getValue("entry:id")))
        {
          retval.setValue("entry:id", getIdUrl(true, new ItemAdapter(retval)));
        }
      }

      this.pushResults();
    }
  }
  
  /**
   * Returns an rsb:info XML fragment that accepts any input name and lists id among the outputs.
   */
  public String info()
  {
    StringBuffer sbXML = new StringBuffer();
    
    sbXML.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
    sbXML.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    sbXML.append("<output name='id'             desc='Id of the returned entity.' />");
    sbXML.append("<output name='*'              desc='Entities may be returned with many values.' />");
    sbXML.append("</rsb:info>");
    
    return(sbXML.toString());
  }
  
  /**
   * Every callback row is appended, so callers clear results before each call.
   */
  public void fireItem(RSBItem item) throws RSBException
  {
    DataRow row = ((ItemAdapter)item).getRow();
    this.results.add(row);
  }
}
