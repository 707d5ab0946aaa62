package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.ODataException;
import ValdaLia.ColumnInfo;
import ValdaLia.RowItem;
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
 * Insert operation with two paths. If the query carries an INSERTSELECT, rows are read from a
 * temporary table, sent in one OData batch, and outcomes are written to LastResultInfo#TEMP.
 * Otherwise one entity is built from the inputs and added directly.
 */
public class ExecuteInsert extends Core implements RSBCallback,RSBOperation
{
  public void exec(RSBContext rsbContext) throws RSBException
  {
    //Common set up prep work
    commonSetup(rsbContext);

    RSBLanguageService langServ = (RSBLanguageService)rsbContext.getService("language.service");
    RSBItem conn = langServ.getItem("_connection");
    RSBItem query = langServ.getItem("_query");

    boolean idField = FormatterContext.a(conn.getAttr("useidurl"), true);
    boolean useEtags = FormatterContext.a(conn.getAttr("useetags"), true);

    // A non-empty INSERTSELECT selects the bulk path; the else branch handles a single row.
    String testQuery = query.getAttr("INSERTSELECT");

    if (!FormatterContext.s(testQuery))
    {
      // MIME multipart needs CRLF line ends and a blank line after headers. The batch holds one
      // changeset, so its boundary header is written here and closed before the batch boundary.
      String uniqueId = UUID.randomUUID().toString();
      StringBuilder postData = new StringBuilder();

      postData.append("--batch_" + uniqueId + "\r\n");

      String changesetId = UUID.randomUUID().toString();
      postData.append("Content-Type: multipart/mixed; boundary=changeset_" + changesetId + "\r\n\r\n");

      String tempTable = "";
      // " FROM " is 6 characters, so the table text starts right after it. For example, "SELECT *
      // FROM [Orders#TEMP]" gives "[Orders#TEMP]". A match at index 0 is not accepted.
      if (testQuery.indexOf(" FROM ") > 0)
      {
        tempTable = testQuery.substring(testQuery.indexOf(" FROM ") + 6);
      }

      if (tempTable.equals(""))
        throw new ODataException("Unable to determine the name of the temporary table used to perform the bulk operation!");

      String tableSchema = "";
      // This drops the first and last characters, then cuts at the first '#': "[Orders#TEMP]"
      // becomes "Orders#TEMP", then "Orders". The stripped text must contain '#', or substring
      // throws.
      String temp = tempTable.substring(1, tempTable.length() - 1);
      String tableName = temp.substring(0, temp.indexOf("#"));

      String host = conn.getAttr("url");
      String relHostPath = "/";
      if (host.indexOf("/") > 0)
      {
        relHostPath = host.substring(host.indexOf("/"));
        host = host.substring(0, host.indexOf("/") - 1);
      }

      double odataVer = 4.0;
      if (!FormatterContext.s(conn.getAttr("odataversion")))
        odataVer = FormatterContext.a(conn.getAttr("odataversion"), 4.0);

      // JSON is used only when dataformat is "json" in any case and the version is 4.0 or higher.
      // For example, JSON with odataversion 3.0 still sends Atom.
      String dataFormat = "application/atom+xml";
      if (!FormatterContext.s(conn.getAttr("dataformat")))
        if (conn.getAttr("dataformat").toUpperCase().equals("JSON") && odataVer >= 4.0)
          dataFormat = "application/json";

      //Look up the table the temp table was created for
      requestItem.setAttr("tablename", tableName);
      requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(rsbContext));

      // fireItem appends to the shared m_vecResults, so it is cleared before every call that
      // passes this as the callback.
      this.m_vecResults.clear();
      rsbContext.call("odataadoGetTables", requestItem, this);

      if (m_vecResults.size() == 0)
      {
        throw new ODataException("Unable to find a table that matches " + rsbContext.getInput("tablename") + ".");
      }

      String newTableName = ((DataRow) this.m_vecResults.elementAt(0)).c("tablename");
      String tableUrl = ((DataRow) this.m_vecResults.elementAt(0)).c("tablehref");

      String hostUrl = tableUrl.substring(tableUrl.indexOf("://") + 3);
      if (hostUrl.indexOf("/") > -1)
        hostUrl = hostUrl.substring(0, hostUrl.indexOf("/"));

      String idColName = "";
      String idFieldName = "";

      Hashtable fieldNames = new Hashtable();
      Hashtable keyFields = new Hashtable();

      //Get information about the table and to determine keys and column names
      requestItem.setAttr("query:table", newTableName);
      requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(rsbContext));

      this.m_vecResults.clear();
      rsbContext.call("odataadoGetTableColumns", requestItem, this);

      String namespace = ((DataRow) this.m_vecResults.elementAt(0)).c("schemanamespace");
      String entityName = ((DataRow) this.m_vecResults.elementAt(0)).c("entityname");

      //First, we need to enumerate the columns in the table.
      for (int i = 0; i < m_vecResults.size(); i++)
      {
        DataRow dr = (DataRow)m_vecResults.elementAt(i);

        ColumnInfo ci = new ColumnInfo();

        ci.a = dr.c("columnname");
        ci.b = dr.c("other:int_ColumnName");

        // Columns whose internal name has the reserved prefix are left out of both fieldNames and
        // keyFields.
        if (ci.b.startsWith("BelvoMex."))
          continue;

        ci.c = dr.c("SystemDataType");
        ci.d = dr.c("other:DataSourceDataType");
        ci.e = dr.c("SchemaNamespace");

        if (!FormatterContext.s(dr.c("other:iscollection")))
          ci.h = FormatterContext.a(dr.c("other:iscollection"), false);

        if (FormatterContext.a(dr.c("iskey"), false))
        {
          // keyFields maps internal name to column name. The internal name reads the result's
          // properties: value, and the column name labels the result-table column.
          keyFields.put(ci.b, ci.a);
        }

        // The key is the lower-cased column name, so two columns that differ only in case keep
        // just the later one.
        fieldNames.put(ci.a.toLowerCase(), ci);
      }

      //Now get the data out of the temp table
      RSBItem temp_query = this.m_context.createItem();
      temp_query.setAttr("query", testQuery);
      temp_query.setAttr("connection", "");

      this.m_vecResults.clear();
      this.m_context.call("odataadoGetData", temp_query, this, null, null);

      if (this.m_vecResults.size() > 0)
      {
        Vector cols = ((DataRow) this.m_vecResults.get(0)).e("*");

        for (int m = 0; m < this.m_vecResults.size(); m++)
        {
          DataRow dataRow = (DataRow) this.m_vecResults.elementAt(m);

          // POST each item
          postData.append("--changeset_" + changesetId + "\r\n");
          postData.append("Content-Type: application/http\r\n");
          postData.append("Content-Transfer-Encoding: binary\r\n\r\n");
          postData.append("POST " + tableUrl + "/ HTTP/1.1\r\n");
          postData.append("Host: " + hostUrl + "\r\n");
          postData.append("Accept-Encoding: gzip, deflate\r\n");
          postData.append("Content-Type: " + dataFormat + "\r\n");
          // Content-ID counts from 1 in row order, one per POST.
          postData.append("Content-ID: " + (m+1) + "\r\n");

          if (dataFormat.equals("application/atom+xml"))
          {
            postData.append("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n\r\n");
          }
          else
          {
            postData.append("accept: application/json\r\n\r\n");
          }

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

      // The closing boundaries end in "--" and must come in this order: changeset first, then
      // batch.
      postData.append("--changeset_" + changesetId + "--\r\n\r\n");

      postData.append("--batch_" + uniqueId + "--\r\n");

      requestItem.setAttr("batchid", uniqueId);
      requestItem.setAttr("postdata", postData.toString());
      requestItem.setAttr("continueonerror", conn.getAttr("continueonerror"));

      appendDetectedODataVersion(requestItem);

      this.m_vecResults.clear();
      rsbContext.call("odataExecuteBatch", requestItem, this);

      //Build the temp table now.
      RSBItem temp_request = this.m_context.createItem();

      //First, drop the table, if we have one
      temp_request.setAttr("query", "DROP TABLE IF EXISTS LastResultInfo#TEMP");
      temp_request.setAttr("connection", "");

      // These statement calls pass no callback, so m_vecResults still holds the batch results that
      // the loop below reads.
      this.m_context.call("odataadoExecuteStatement", temp_request, null, null, null);

      if (idField)
      {
        //Then, recreate it
        temp_request.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (Id String(30), Success Boolean, Integer, ErrorMessage String(2000))");
      }
      else
      {
        Enumeration keys = keyFields.keys();

        String keyColumns = "";

        // Builds one String(255) column per key, followed by the Success and ErrorMessage columns.
        // With no keys the list starts with ", ".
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
      this.m_context.call("odataadoExecuteStatement", temp_request, null, null, null);

      //... and fill it up again
      for (int i = 0; i < this.m_vecResults.size(); i++)
      {
        DataRow dr = (DataRow)this.m_vecResults.get(i);

        if (idField)
        {
          String val = SQLEscape(dr.c("entry:id"));

          String msg = SQLEscape(dr.c("error_message"));

          boolean b = FormatterContext.s(msg);

          // Values are passed through SQLEscape because they are placed inside quoted SQL
          // literals.
          temp_request.setAttr("query", "INSERT INTO LastResultInfo#TEMP (Id, Success, ErrorMessage) VALUES ('" + val + "', '" + b + "', '" + msg + "')");
        }
        else
        {
          StringBuilder vals = new StringBuilder();
          StringBuilder cols = new StringBuilder();

          cols.append("Success, ErrorMessage");

          //We need to populate both success and any key values, if we need to
          vals.append("'"+FormatterContext.s(dr.c("error_message"))+"', '"+SQLEscape(dr.c("error_message"))+"'");

          Enumeration keys = keyFields.keys();

          // Column names and values are appended in the same pass, so they line up whatever order
          // the Hashtable enumerates in.
          while (keys.hasMoreElements())
          {
            vals.append(", ");
            cols.append(", ");

            String curKey = (String)keys.nextElement();
            String curKeyName = (String)keyFields.get(curKey);

            vals.append("'" + SQLEscape(dr.c("properties:" + curKey)) + "'");
            cols.append(curKeyName);
          }

          temp_request.setAttr("query", "INSERT INTO LastResultInfo#TEMP (" + cols.toString() + ") VALUES (" + vals.toString() + ")");
        }

        temp_request.setAttr("connection", "");
        this.m_context.call("odataadoExecuteStatement", temp_request, null, null, null);
      }

      //Lastly, drop the temp table so it doesn't clutter things up
      temp_request.setAttr("query", "DROP TABLE " + tempTable);
      temp_request.setAttr("connection", "");
      this.m_vecResults.clear();
      this.m_context.call("odataadoExecuteStatement", temp_request, this, null, null);
    }
    else
    {
      //This is a single item insert.  We need to build a single row element.
      //First, grab the information about the columns from the server
      this.requestItem.setAttr("query:table", query.getAttr("table"));
      this.requestItem.setAttr("connectionobject", conn.getAttr("connectionobject"));

      this.m_vecResults.clear();
      rsbContext.call("odataadoGetTableColumns", this.requestItem, this);

      for (int i = 0; i < this.m_vecResults.size(); i++)
      {
        DataRow dr = (DataRow)this.m_vecResults.elementAt(i);

        //Add some attributes to the request, to specify namespace and entity name
        if (i == 0 && !FormatterContext.s(dr.c("entityname")) && !FormatterContext.s(dr.c("schemanamespace")))
        {
          this.requestItem.setAttr("entityname", dr.c("entityname"));
          this.requestItem.setAttr("schemanamespace", dr.c("schemanamespace"));
        }

        String type = dr.c("other:datasourcedatatype");

        // Falls back to a type mapped from the system data type when no source type is given.
        if (FormatterContext.s(type))
          type = this.getEdmType(dr.c("systemdatatype"));

        String colName = dr.c("other:int_columnname");

        boolean isCollection = false;
        if (!FormatterContext.s(dr.c("other:iscollection")))
          isCollection = FormatterContext.a(dr.c("other:iscollection"), false);

        // For example, "Edm.String" becomes "#Collection(Edm.String)".
        if (isCollection)
          type = "#Collection(" + type + ")";

        //If we're excluding the Id field and Etag field, do so only if we're returning the data via the ID property
        if (FormatterContext.s(colName) || !colName.startsWith("BelvoMex."))
        {
          //We don't know the name of his Id column, so we need to check it, just in case
          if (FormatterContext.s(colName))
          {
            colName = dr.c("columnname");

            if ((colName.toLowerCase().equals("id") && idField) || (colName.toLowerCase().equals("etag") && useEtags))
            {
              continue;
            }
          }

          // A property triple is added only for columns with a supplied input. Name, value and
          // type are set together so they stay aligned.
          if (!FormatterContext.s(this.m_context.getInput(dr.c("columnname"))))
          {
            this.requestItem.setAttr("propertyname#", colName);
            this.requestItem.setAttr("propertyvalue#", this.m_context.getInput(dr.c("columnname")));
            this.requestItem.setAttr("propertytype#", type);
          }
        }
      }

      this.requestItem.setAttr("entityset", query.getAttr("table"));
      this.requestItem.setAttr("id", getIdUrl(false, this.requestItem));

      appendDetectedODataVersion(requestItem);

      this.m_vecResults.clear();
      rsbContext.call("odataAdd", this.requestItem, this);
      
      if (idField && this.m_vecResults.size() > 0)
      {
        // Only the first returned row has its entry:id rebuilt.
        DataRow retval = (DataRow)this.m_vecResults.elementAt(0);

        if (FormatterContext.s(retval.c("entry:id")))
        {
          retval.a("entry:id", getIdUrl(true, new RowItem(retval)));
        }
      }

      this.pushResults();
    }
  }
  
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
   * Every callback row is appended, so callers clear m_vecResults before each call.
   */
  public void fireItem(RSBItem item) throws RSBException
  {
    DataRow row = ((RowItem)item).b();
    this.m_vecResults.add(row);
  }
}
