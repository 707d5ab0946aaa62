/*
 * Deletes entities from an OData source, either in bulk or one at a time. When the query carries
 * DELETESELECT, it derives a temp table name, looks up the target table and its columns, and runs
 * the select to get the rows. It then sends one DELETE per row inside a single batch changeset and
 * records each row's outcome in LastResultInfo#TEMP before dropping the temp table. Otherwise it
 * resolves one id and calls odataDeleteRow. Every scripted call returns its rows through fireItem
 * into the shared results vector, which is cleared before each call so indices refer only to that
 * call's output.
 */
package belvomex.odataadoops;

import ValdaLia.ODataException;
import ValdaLia.ODataProperty;
import ValdaLia.ItemAdapter;
import ValdaLia.DataRow;
import ValdaLia.FormatterContext;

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
 * Deletes entries from the data source.
 */
public class ExecuteDelete extends Core implements RSBCallback,RSBOperation {
	//Process row callback.
	public void fireItem(RSBItem item) throws RSBException {
		//Convert to a DataRow and store.
		DataRow r = ((ItemAdapter)item).getRow();
		// Appends in arrival order; the batch step relies on this order to pair results with the
		// ids queued while building the body.
		this.results.add(r);
	}

	/**
	 * Method to be implemented by the user to perform the core work of the operation.
	 *
	 * @param context          BelvoMex context; this maintains an object representation of the connection.
	 *
	 * @exception RSBException when the operation fails.
	 */
	public void exec(RSBContext context) throws RSBException {
		//First read in the setup.
		commonSetup(context);
		RSBLanguageService langServ = (RSBLanguageService)context.getService("language.service");
		RSBItem query = langServ.getItem("_query");
		RSBItem conn = langServ.getItem("_connection");

		String deleteSelect = query.getAttr("DELETESELECT");		
		if (!FormatterContext.isNullOrEmpty(deleteSelect)) {
			// Defaults to true when useidurl is empty. When true, each row is recorded by its id
			// URL; otherwise it is recorded by its key column values.
			boolean usePrimaryKeys = FormatterContext.toBoolean(conn.getAttr("useidurl"), true);
			//Batch delete.
			String batchGuid = UUID.randomUUID().toString();
			StringBuilder sb = new StringBuilder();
			sb.append("--batch_" + batchGuid + "\r\n");
			String changesetGuid = UUID.randomUUID().toString();
			sb.append("Content-Type: multipart/mixed; boundary=changeset_" + changesetGuid + "\r\n\r\n");

			String tempTbl = "";
			// Takes everything after the first " FROM " as the temp table name, which must not sit
			// at position 0.
			if (deleteSelect.indexOf(" FROM ") > 0)
			{
				tempTbl = deleteSelect.substring(deleteSelect.indexOf(" FROM ") + " FROM ".length());
			}
			if (tempTbl.equals(""))
			{
				throw new ODataException("Unable to determine the name of the temporary table used to perform the bulk operation!");
			}
			// Strips the first and last characters and cuts at "#". For example, "[Orders#TEMP]"
			// gives "Orders#TEMP" and then "Orders"; a name without "#" makes substring throw.
			String cleanName = tempTbl.substring(1, tempTbl.length()-1);
			cleanName = cleanName.substring(0, cleanName.indexOf("#"));
			String postfix = "";
			double odataVersion = 4.0;

			String server = "";
			String servicename = "";
			String url = conn.getAttr("url");
			if (url.indexOf("/") > 0)
			{
				servicename = url.substring(url.indexOf("/"));
				server = url.substring(0, url.indexOf("/") - 1);
			}

			if (!FormatterContext.isNullOrEmpty(conn.getAttr("odataversion")))
			{
				odataVersion = FormatterContext.toDouble(conn.getAttr("odataversion"), 4.0);
			}

			//Look up the table.
			this.requestItem.setAttr("tablename", cleanName);
			this.requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
			//Get the tables.
			this.results.clear(); 
			context.call("odataadoGetTables", this.requestItem, this);
			if (this.results.size() == 0)
			{
				//No table exists with that name.
				throw new ODataException("Unable to find a table that matches " + cleanName + ".");
			}
			// The first matching table supplies the name used from here on and its href.
			cleanName = ((DataRow)this.results.elementAt(0)).getValue("tablename");

			String href = ((DataRow)this.results.elementAt(0)).getValue("tablehref");
			// Falls back to baseUrl plus the table name when the lookup gives no href.
			if (FormatterContext.isNullOrEmpty(href)) href = baseUrl + cleanName;
			String hostName = href.substring(href.indexOf("://") + 3);
			if (hostName.indexOf("/") > -1)
			{
				hostName = hostName.substring(0, hostName.indexOf("/"));
			}

			//Columns, so we can format this all correctly.
			String name = "";
			String pfx = "";
			Hashtable<String, String> primaryKeys = new Hashtable<String, String>();
			Hashtable<String, ODataProperty> columns = new Hashtable<String, ODataProperty>();

			this.requestItem.setAttr("query:table", cleanName);
			this.requestItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
			this.results.clear();
			context.call("odataadoGetTableColumns", this.requestItem, this);
			// Reads row 0 directly, so the column lookup must return at least one row or elementAt
			// throws.
			pfx = ((DataRow)this.results.elementAt(0)).getValue("schemanamespace");
			name = ((DataRow)this.results.elementAt(0)).getValue("entityname");
			for (int r = 0; r < this.results.size(); r++)
			{
				DataRow row = (DataRow)this.results.elementAt(r);
				ODataProperty ci = new ODataProperty();
				ci.name = row.getValue("columnname");
				ci.internalName = row.getValue("other:int_ColumnName");
				if (ci.internalName.startsWith("BelvoMex."))
				{
					//Skip any control columns.
					continue;
				}
				ci.systemType = row.getValue("SystemDataType");
				ci.dataType = row.getValue("other:DataSourceDataType");
				ci.schemaNamespace = row.getValue("SchemaNamespace");
				ci.isKey = FormatterContext.toBoolean(row.getValue("iskey"), false);
				if (ci.isKey)
				{
					// primaryKeys maps internal name to column name; columns is keyed by the
					// lowercased name.
					primaryKeys.put(ci.internalName, ci.name);
				}
				columns.put(ci.name.toLowerCase(), ci);
				//Get the version.
				if (r == 0)
				{
					// Only row 0 sets the version; if row 0 is a skipped control column, the
					// version from the connection stays.
					odataVersion = FormatterContext.toDouble(row.getValue("detected_odata_version"), 4.0);
				}
			}							
			//Different format based on whether we're using primary keys or IDs.
			Vector ids = new Vector();
			query = this.context.createItem();
			query.setAttr("query", deleteSelect);
			query.setAttr("connection", "");
			this.results.clear(); 
			// Re-runs the caller's select so each returned row yields one DELETE part.
			this.context.call("odataadoGetData", query, this, null, null); 
			if (this.results.size() > 0)
			{
				//Add a changeset part for each row.
				for (int r = 0; r < this.results.size(); r++) {
					DataRow row = (DataRow)this.results.elementAt(r); 								
					String origID = getIdUrl(columns, row, href, odataVersion);				
					sb.append("--changeset_" + changesetGuid + "\r\n");
					sb.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n");
					// Content-ID counts parts from 1 in row order, and ids gets exactly one entry
					// per part, so ids index i matches the part with Content-ID i+1.
					sb.append("DELETE " + origID + " HTTP/1.1\r\nHost: " + hostName + "\r\nAccept-Encoding: gzip, deflate\r\nContent-Type: application/http\r\nContent-ID: " + (r + 1) + "\r\n");
					sb.append("x-http-method: DELETE\r\n\r\n");
					if (usePrimaryKeys) {
						Hashtable pk = new Hashtable();
						pk.put("Id", origID);
						ids.add(pk);										
					}
					else
					{
						Hashtable pk = new Hashtable();
						// Key columns follow Hashtable key order, and each value is read from the
						// row by column name.
						Object keys[] = primaryKeys.keySet().toArray();
						for(Object colName: keys)
						{
							String keyColumn = primaryKeys.get(colName);
							pk.put(keyColumn,row.getValue(keyColumn));
						}
						ids.add(pk);										
					}							
					sb.append("\r\n\r\n");
				}
			}
			//Send it off.
			sb.append("--changeset_" + changesetGuid + "--\r\n\r\n");
			sb.append("--batch_" + batchGuid + "--\r\n");
			this.requestItem.setAttr("batchid", batchGuid);
			this.requestItem.setAttr("postdata", sb.toString());
			this.requestItem.setAttr("continueonerror", conn.getAttr("continueonerror"));
			appendDetectedODataVersion(this.requestItem);
			this.results.clear(); //Clear any prior results.
			context.call("odataExecuteBatch", this.requestItem, this);
			//Try and create LastResultInfo.
			RSBItem stmt = this.context.createItem();
			// The table is dropped and then recreated, so it holds only this run's outcomes.
			stmt.setAttr("query", "DROP TABLE IF EXISTS LastResultInfo#TEMP");
			stmt.setAttr("connection", "");
			this.context.call("odataadoExecuteStatement", stmt, null, null, null);
			if (usePrimaryKeys)
			{
				stmt.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (Id String(2000), Success Boolean, ErrorMessage String(2000))");
			}
			else
			{
				Object keys[] = primaryKeys.keySet().toArray();
				String collist = "";
				for(Object o: keys)
				{
					if (collist.length() > 0)
					{
						collist += ", ";
					}
					String keyColumn = primaryKeys.get(o);
					collist += keyColumn + " String(255)";							
				}
				collist += ", Success Boolean, ErrorMessage String(2000)";
				// One String(255) column per key column, followed by Success and ErrorMessage.
				stmt.setAttr("query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (" + collist + ")");							
			}
			stmt.setAttr("connection", "");
			this.context.call("odataadoExecuteStatement", stmt, null, null, null); //fire-and-forget. Make sure it exists, but don't worry about the result.							
			//Create and populate the results.												
			int num = this.results.size() > ids.size() ? ids.size() : this.results.size();
			for (int i = 0; i < num; i++) {						
				Hashtable ht = (Hashtable)ids.elementAt(i);
				DataRow row = (DataRow)this.results.get(i);
				if (usePrimaryKeys)
				{									
					String id = SQLEscape((String)ht.get("Id"));
					String desc = SQLEscape(row.getValue("error_message"));
					// Success is 'true' exactly when error_message is empty. For example, an empty
					// error writes Success 'true' and ErrorMessage ''.
					stmt.setAttr("query", "INSERT INTO LastResultInfo#TEMP (Id, Success, ErrorMessage) VALUES ('" + id + "', '" + FormatterContext.isNullOrEmpty(desc) + "', '" + desc + "')");													
				}
				else
				{
					StringBuilder vals = new StringBuilder();
					StringBuilder cols = new StringBuilder();
					cols.append("Success, ErrorMessage");
					vals.append("'" + FormatterContext.isNullOrEmpty(row.getValue("error_message")) + "', '" + SQLEscape(row.getValue("error_message")) + "'");

					Object keys[] = primaryKeys.keySet().toArray();
					for(Object o: keys)
					{
						vals.append(", ");
						cols.append(", ");
						String keyColumn = primaryKeys.get(o);
						String val = (String)ht.get(keyColumn);													
						vals.append("'" + SQLEscape(val) + "'");
						cols.append(keyColumn);
					}

					stmt.setAttr("query", "INSERT INTO LastResultInfo#TEMP (" + cols.toString() + ") VALUES (" + vals.toString() + ")");													
				}
				stmt.setAttr("connection", "");
				this.context.call("odataadoExecuteStatement", stmt, null, null, null);
			}
			//Now drop the temp table.
			stmt.setAttr("query", "DROP TABLE " + tempTbl);
			stmt.setAttr("connection", "");
			this.results.clear();
			this.context.call("odataadoExecuteStatement", stmt, this, null, null);
		}
		else
		{
			// Single-row path: builds the id from the request item and deletes it from the entity
			// set named by the query's table.
			String id = getIdUrl(false, this.requestItem);
			this.requestItem.setAttr("id", id);
			this.requestItem.setAttr("entityset", query.getAttr("table"));
			appendDetectedODataVersion(this.requestItem);
			this.results.clear(); //Clear any prior results.
			context.call("odataDeleteRow", this.requestItem, this);
			//All done.
			context.setOutput("id", id);
			//Push.
			context.pushItem();
		}
	}
	
	/**
	 * Builds the descriptor XML declaring a wildcard input, an id output and wildcard outputs.
	 */
	public String info() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info");
		sb.append("                     desc='Searches for an entity given an object type and entity name.'>");
		sb.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		sb.append("<output name='id'             desc='Id of the returned entity.' />");
		sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
		sb.append("</rsb:info>");

		return sb.toString();
	}
}
