/*
 * Runs an OData search from the script items _connection and _query, then pushes one output item
 * per result row, or per detail row when a collection is expanded. exec fills the shared
 * requestItem step by step: it picks the URL kind, reads column schema, resolves a NavigateFromUrl
 * relationship, gathers key columns and query options, then resolves the table href. Each
 * context.call passes this as the callback, so fireItem appends every returned row to results;
 * results is cleared before each call and read right after it. setNavigationColumns must run
 * before buildOutputs, which reads navTargets and navIsCollection to match inlined data to tables
 * and to choose the detail table.
 */
package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.ODataException;
import ValdaLia.ItemAdapter;
import ValdaLia.DataRow;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;
import belvomex.odata.RSBOperation;

/**
 * Acts as its own callback: rows fired back by each context.call are collected through fireItem.
 */
public class ExecuteSearch extends Core implements RSBCallback, RSBOperation {
	/**
	 * Kept as a field because setOutputs reads its useidurl setting again for every output row.
	 */
	private RSBItem connection;
	private Hashtable valueCache = new Hashtable();
	/**
	 * Name of the queried table, used by buildOutputs as the table name for the main row when
	 * inlined data is output.
	 */
	private String tableName = "";
	/**
	 * Filled from ODataJoinedTables only when ODataExpand is non-empty; when it is empty,
	 * buildOutputs always takes the plain one-item-per-row path.
	 */
	private Vector joinedTables = new Vector();
	/**
	 * Maps each navigation table name (navtables) to its navigation name (navtargets), paired by
	 * position in the schema lists.
	 */
	private Hashtable<String, String> navTargets = new Hashtable<String, String>();
	/**
	 * Same keys as navTargets, valued with the naviscollection flag string, or "true" when that
	 * list is shorter.
	 */
	private Hashtable<String, String> navIsCollection = new Hashtable<String, String>();

	/**
	 * Later steps override the URL kind: "search" by default, "id" when an id input exists and
	 * useidurl holds, "direct" for directurl, and rows@next overrides all of these.
	 */
	public void exec(RSBContext context) throws RSBException {
		this.commonSetup(context);
		RSBLanguageService script = (RSBLanguageService)context.getService("language.service");

		connection = script.getItem("_connection");
		RSBItem query = script.getItem("_query");
		
		tableName = query.getAttr("table");
		
		requestItem.setAttr("entityset", tableName);

		// True is the fallback when the connection gives no usable useidurl value.
		boolean useIdUrl = FormatterContext.toBoolean(connection.getAttr("useidurl"), true);
		int offset = 0;
		int limit = 0;
		requestItem.setAttr("urltype", "search"); 
		
		if (!FormatterContext.isNullOrEmpty(context.getInput("id")) && useIdUrl) {
			//id passed in
			requestItem.setAttr("url", context.getInput("id"));
			requestItem.setAttr("urltype", "id");
		}
		
		if (!FormatterContext.isNullOrEmpty(context.getInput("inlinedata")))
			//inline passed in
			requestItem.setAttr("data", context.getInput("inlinedata"));
		if (!FormatterContext.isNullOrEmpty(context.getInput("directurl"))) {
			//use direct id url
			requestItem.setAttr("directurl", context.getInput("directurl"));
			requestItem.setAttr("url", context.getInput("directurl"));
			requestItem.setAttr("urltype", "direct");
		}
		
		// A rows@next value may carry an offset before a bar, as in "25|nextUrl": offset becomes
		// 25 and the URL part is used directly. buildOutputs continues numbering rows from that
		// offset, so the limit counts rows across pages.
		if (!FormatterContext.isNullOrEmpty(context.getInput("rows@next"))) {
			String rowsNext = context.getInput("rows@next");
			
			if (!FormatterContext.isNullOrEmpty(query.getAttr("limit"))) {
				limit = FormatterContext.toInt(query.getAttr("limit"));
				// Makes setOutputs prefix the row count onto the next-page value so the count
				// returns on the following call.
				this.useOffsetPaging = true;
			}
			if (rowsNext.indexOf("|") > -1) {
				offset = FormatterContext.toInt(rowsNext.substring(0, rowsNext.indexOf("|")));
				rowsNext = rowsNext.substring(rowsNext.indexOf("|")+1);
			}
			requestItem.setAttr("url", rowsNext);
			requestItem.setAttr("directurl", rowsNext);
			requestItem.setAttr("urltype", "direct");
		}
		
		//get columns from table schema
		requestItem.setAttr("query:table", query.getAttr("table"));
		requestItem.setAttr("connectionobject", connection.getAttr("connectionobject"));
		// Cleared because fireItem only appends, so the result would otherwise mix rows from
		// earlier calls.
		results.clear();
		context.call("odataadoGetTableColumns", requestItem, this);
		// The first column row is the one read for navtables, navtargets and naviscollection.
		DataRow tableSchema = (DataRow)this.results.elementAt(0);
		
		//setup possible navigation columns
		this.setNavigationColumns(tableSchema);

		
		String navigateUrl = "";
		String navTable = "";
		if (requestItem.getAttr("urltype").equals("search") && !FormatterContext.isNullOrEmpty(connection.getAttr("navigatefromurl"))) {
			//this is a related from table, and the URL is not direct, so fetch the navigation table URL
			navigateUrl = connection.getAttr("navigatefromurl");
			//remove trailing slash
			if (navigateUrl.lastIndexOf("/")+1 == navigateUrl.length())
				navigateUrl = navigateUrl.substring(0, navigateUrl.length()-1);
			
			int posSlash = navigateUrl.lastIndexOf("/")+1;
			int posAfL = navigateUrl.lastIndexOf("(");

			if (posSlash == -1 || posAfL == -1 || posSlash > posAfL) 
				throw new ODataException("Unable to recognize the NavigateFromUrl as a valid Id. Please specify a valid Id of an entity in the OData source.");
			
			// For "svc/Customers(1)", posSlash is 4 and posAfL is 13, giving navTable "Customers".
			navTable = navigateUrl.substring(posSlash, posAfL);
			requestItem.setAttr("query:table", navTable);
			requestItem.setAttr("connectionobject", connection.getAttr("connectionobject"));
			results.clear();
			// Reads the columns of the entity that NavigateFromUrl points to, looking for the
			// navigation that leads to the queried table.
			context.call("odataadoGetTableColumns", requestItem, this);
			boolean foundNavigate = false;
			for (int col = 0; col < this.results.size(); col++) {
				DataRow nav = (DataRow)this.results.elementAt(col);

				//see if we can find the table this inlined navigation url relates to
				String navTableName = nav.getString("other:int_columnname");
				if (FormatterContext.isNullOrEmpty(navTableName)) navTableName = nav.getString("columnname");
				String navColumnName = nav.getString("columnname");
				
				if (navTableName.toLowerCase().equals(query.getAttr("table").toLowerCase()) && navColumnName.startsWith("Inline")) {
					// Drops the six-letter "Inline" prefix, so column "InlineOrders" appends
					// "/Orders".
					navigateUrl = navigateUrl + "/" + navColumnName.substring(6);

					foundNavigate = true;
					break;
				}
			}
			// Otherwise the navigation whose entity set (navtables) is the queried table gives its
			// name (navtargets, in the same order).
			if (!foundNavigate && this.results.size() > 0) {
				DataRow nav = (DataRow)this.results.elementAt(0);
				String[] navTables = FormatterContext.split(nav.getString("navtables"), ",");
				String[] navNames = FormatterContext.split(nav.getString("navtargets"), ",");
				for (int i = 0; i < navTables.length && i < navNames.length && !foundNavigate; i++) {
					if (navTables[i].equalsIgnoreCase(query.getAttr("table"))) {
						navigateUrl = navigateUrl + "/" + navNames[i];
						foundNavigate = true;
					}
				}
			}
			if (!foundNavigate) 
				throw new ODataException("Unable to find a relationship between the " + query.getAttr("table") + " and the supplied data URL. Please select data from a related table or remove the data URL from the connection.");
		}
		
		//get key columns for the URL from schema
		Vector keyCols = new Vector();
		// Key columns are gathered only when id URLs are off, so the search layer can build
		// key-based URLs instead.
		if (!useIdUrl) {
			requestItem.setAttr("query:table", query.getAttr("table"));
			requestItem.setAttr("connectionobject", connection.getAttr("connectionobject"));
			results.clear();
			context.call("odataadoGetTableColumns", requestItem, this);
			String keyNames = ""; //comma separated names
			String keyTypes = ""; //comma separated types
		
			for (int i = 0; i < this.results.size(); i++) {
				DataRow column = (DataRow)this.results.elementAt(i);
				
				boolean isKey = FormatterContext.toBoolean(column.getString("iskey"), false);
				
				String columnName = column.getString("other:int_columnname");
				if (FormatterContext.isNullOrEmpty(columnName)) columnName = column.getString("columnname");
				
				// The type falls back to getEdmType of the system type when the column has no
				// source data type.
				String columnType = column.getString("other:DataSourceDataType");
				if (FormatterContext.isNullOrEmpty(columnType))
					columnType = this.getEdmType(column.getString("systemdatatype"));
				
				// BelvoMex.Id is never sent as a key. Names and types stay in the same order, comma
				// separated.
				if (isKey && (!columnName.equals("BelvoMex.Id"))) {
					if (keyNames.length() == 0) {
						keyNames += columnName;
						keyTypes += columnType;
					}
					else {
						keyNames += "," + columnName;
						keyTypes += "," + columnType;
					}
					keyCols.add(columnName);
				}
			}
			// Key names and types go out as parallel comma lists, such as keynames
			// "OrderID,LineNo".
			requestItem.setAttr("keynames", keyNames);
			requestItem.setAttr("keytypes", keyTypes);
		}

		String odSelect = query.getAttr("ODataSelect");
		String odExpand = query.getAttr("ODataExpand");
		if (odExpand.length() > 0) {
			joinedTables = this.getJoinedTables(query.getAttr("ODataJoinedTables"));
		}
		
		// Pass all the other settings only if this is not a direct Url
		if (FormatterContext.isNullOrEmpty(requestItem.getAttr("directurl"))) {
			if (!FormatterContext.isNullOrEmpty(query.getAttr("limit"))) {
				requestItem.setAttr("top", query.getAttr("limit"));
				limit = FormatterContext.toInt(query.getAttr("limit"));
				this.useOffsetPaging = true;
			}
			requestItem.setAttr("skip", query.getAttr("offset"));
			
			if (!FormatterContext.isNullOrEmpty(odSelect)) {
				// Each key column not already an item of a non-empty select list is appended to it.
				for(int i = 0; i < keyCols.size(); i++) {
					String keyName = (String)keyCols.elementAt(i);
					// Spaces are removed only for this check: select "Name, City" with key Id
					// becomes "Name, City,Id", while a key already listed is not added again.
					if (("," + odSelect.replace(" ", "") + ",").indexOf("," + keyName + ",") == -1)
						odSelect += "," + keyName;
				}
			}
			requestItem.setAttr("select", odSelect);
			if (odExpand.length() > 0) {
				requestItem.setAttr("expand", odExpand);
			}
			requestItem.setAttr("orderby", query.getAttr("ODataOrderBy"));
			requestItem.setAttr("count", query.getAttr("ODataCount"));
		}
		// The filter is passed even for direct URLs.
		requestItem.setAttr("filter", query.getAttr("ODataFilter"));

		if (!FormatterContext.isNullOrEmpty(connection.getAttr("pseudocolumns")) && connection.getAttr("pseudocolumns").equals("*=*") && !FormatterContext.isNullOrEmpty(requestItem.getAttr("Filter")))
			//allow filter on pseudocolumn
			requestItem.setAttr("filter", requestItem.getAttr("Filter"));
		
		// The check reads the QueryOptions input, but the value passed is the request's own
		// QueryOptions attribute.
		if (!FormatterContext.isNullOrEmpty(context.getInput("QueryOptions")))
			requestItem.setAttr("customqueryoptions", requestItem.getAttr("QueryOptions"));
		
		// When navigating from a URL, the table info is looked up for the source entity rather
		// than the queried table.
		if (FormatterContext.isNullOrEmpty(navTable)) {
			String tableName = query.getAttr("table");
			if (tableName == null) tableName = query.getAttr("table");
			requestItem.setAttr("tablename", tableName);
		}
		else
			requestItem.setAttr("tablename", navTable);
		
		//get table kind and href from table info
		requestItem.setAttr("connectionobject", connection.getAttr("connectionobject"));
		results.clear();
		// The first returned table row supplies the kind and href; if no row comes back, url and
		// urltype stay as set earlier.
		context.call("odataadoGetTables", requestItem, this);
		if (this.results.size() > 0) {
			DataRow tabledata = (DataRow)this.results.get(0);
			String href = tabledata.getString("tablehref");
			requestItem.setAttr("kind", tabledata.getString("tablekind"));

			// Without a tablehref, the href is the base URL joined with the table name.
			if (FormatterContext.isNullOrEmpty(href)) href = baseUrl + tabledata.getString("TableName");

			// Only an unresolved search becomes an entityhref request; id, direct and page URLs
			// are kept.
			if (requestItem.getAttr("urltype").equals("search")) {
				requestItem.setAttr("url", href);
				requestItem.setAttr("urltype", "entityhref");
				requestItem.setAttr("tablename", tabledata.getString("TableName"));
				
				if (!FormatterContext.isNullOrEmpty(navigateUrl)) {
					if (!navigateUrl.toLowerCase().startsWith("http://") && !navigateUrl.toLowerCase().startsWith("https://")) {
						int posL = href.lastIndexOf("/");
						if (posL == href.length()-1) {
							href = href.substring(0, href.length()-1);
							posL = href.lastIndexOf("/");
						}
						// A relative navigate URL is placed beside the entity set: href
						// "svc/Orders" with "Customers(1)/Orders" gives "svc/Customers(1)/Orders".
						navigateUrl = href.substring(0, posL) + "/" + navigateUrl;
					}
					requestItem.setAttr("url", navigateUrl);
				}
			}
			requestItem.setAttr("tablehref", href);
		}
		
		this.appendDetectedODataVersion(requestItem);
		
		results.clear();
		context.call("odataSearch", requestItem, this);
		
		// offset seeds the row numbering and limit caps how many rows are pushed.
		buildOutputs(copyVector(results), offset, limit);
		
	}

	/**
	 * Returns a fixed rsb:info descriptor declaring wildcard inputs and outputs plus an id output.
	 */
	public String info() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
		buffer.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		buffer.append("<output name='id'             desc='Id of the returned entity.' />");
		buffer.append("<output name='*'              desc='Entities may be returned with many values.' />");
		buffer.append("</rsb:info>");

		return buffer.toString();
	}
	
	/**
	 * Picks one detail table, then for each row re-searches every inlined payload and pushes items
	 * in one of three shapes. rowSkip starts at the page offset and rises once per main row, and
	 * items are pushed only while it stays within limit. With offset 20 and limit 25, only rows
	 * numbered 21 to 25 are pushed.
	 */
	private void buildOutputs(Vector rows, int rowSkip, int limit) throws RSBException {
		String detailName = "";

		Enumeration targets = this.navIsCollection.keys();
		
		// The detail table is the first collection navigation found in joinedTables; Hashtable
		// enumeration order is unspecified, so with several candidates any one may be chosen.
		while (targets.hasMoreElements()) {
			String key = (String)targets.nextElement();
			String name = this.navTargets.get(key);
			if (FormatterContext.toBoolean(this.navIsCollection.get(key), true)) {
				if (joinedTables.contains(key)) {
					detailName = key;
					break;
				}
			}
		}

		RSBLanguageService script = (RSBLanguageService)context.getService("language.service");
		RSBItem connection = script.getItem("_connection");
		String nextPage = "";
		// The next-page value is taken from the last fired row and set on every pushed item.
		if (rows.size() > 0)
			nextPage = ((DataRow)rows.get(rows.size()-1)).getString("meta:nextpage");

		//handle the expansion of each row and setup the outputs for each table, passing the rowCount each time
		
		for (int x = 0; x < rows.size(); x++) {
			DataRow row = (DataRow)rows.get(x);
			
			Hashtable inlines = new Hashtable();
			Vector inlineCols = row.getNames("odata:inline*");
			if (inlineCols.size() > 0) {
				for (int i = 0; i < inlineCols.size(); i++) {
					String navName = ((String)inlineCols.elementAt(i)).toLowerCase();
					// Strips the twelve-character "odata:inline" prefix; "odata:inlineorders"
					// gives "orders", which is mapped back to a lowercased table key such as
					// "salesorders" when navTargets pairs that table with Orders.
					String colName = navName.substring(12);
					String target = colName;
					Enumeration keys = this.navTargets.keys();
					while (keys.hasMoreElements()) {
						String key = (String)keys.nextElement();
						String name = this.navTargets.get(key);
						if (name.toLowerCase().equals(colName)) {
							target = key.toLowerCase();
							break;
						}
					}
					// The detail payload is parsed as an entity collection and the others as
					// single entries.
					if (!FormatterContext.isNullOrEmpty(detailName) && detailName.toLowerCase().equals(target))
						requestItem.setAttr("urltype", "entityhref");
					else
						requestItem.setAttr("urltype", "id");
					
					requestItem.setAttr("data", row.getString(navName));
					this.results.clear();
					context.call("odataSearch", requestItem, this);
					
					inlines.put(target, copyVector(this.results));
				}
			}
			if (joinedTables.size() > 0 && inlines.size() > 0) {
				
				// if detail field is joined and has data
				if (!FormatterContext.isNullOrEmpty(detailName) && row.getCount("odata:inline" + this.navTargets.get(detailName).toLowerCase()) > 0) {
				
					// inlines is keyed by lowercased table name, so the detail name is lowercased
					// for the lookup.
					Vector rowDetails = (Vector)inlines.get(detailName.toLowerCase());
					
					// Incremented once per main row, so all of its detail rows share the same row
					// count.
					rowSkip++;
					
					// Each detail row yields one item holding the main row, that detail row and
					// the first row of every other inlined table.
					for (int r = 0; r < rowDetails.size(); r++) {
						setOutputs(tableName, row, rowSkip);
						setOutputs(detailName, (DataRow)rowDetails.elementAt(r), rowSkip);
						
						Enumeration tables = inlines.keys();
						while (tables.hasMoreElements()) {
							String table = (String)tables.nextElement();
							if (!table.equalsIgnoreCase(detailName)) {
								Vector inlineRows = (Vector)inlines.get(table);
								// For the other inlined tables, only the first row, if any, is
								// output, repeated on each detail row.
								if (inlineRows.size() > 0)
									setOutputs(table, (DataRow)inlineRows.elementAt(0), rowSkip);
							}
						}
	
						// only fire while within the limit, or if no limit was passed in
						if (rowSkip <= limit || limit <= 0) {
							context.setOutput("rows@next", nextPage);
							context.pushItem();
							
							// Cleared after each pushed item.
							usedColumnNames.clear();
						}
					}
				}
				else {

				//no detail fields, but data inlined
					rowSkip++;
					
					setOutputs(tableName, row, rowSkip);
					
					Enumeration tables = inlines.keys();
					boolean hasRows = false;
					while (tables.hasMoreElements()) {
						String table = (String)tables.nextElement();
						Vector inlineRows = (Vector)inlines.get(table);
						if (inlineRows.size() > 0) {
							hasRows = true;
							setOutputs(table, (DataRow)inlineRows.elementAt(0), rowSkip);
						}
					}
					
					// only fire within the limit and if any inlined data was found
					if ((rowSkip <= limit || limit <= 0) && hasRows) {
						context.setOutput("rows@next", nextPage);
						context.pushItem();
						
						usedColumnNames.clear();
					}
				}
			}
			else {
				rowSkip++;
				if (rowSkip <= limit || limit <= 0) {
					// Without joined tables or inlined data the row is output under an empty table
					// name.
					setOutputs("", row, rowSkip);
					context.setOutput("rows@next", nextPage);
					context.pushItem();
					
					usedColumnNames.clear();
				}
			}
		}
	}
	
	/**
	 * Copies a row's values into outputs through addAttr, using the first value of each name with
	 * its prefix stripped: properties, odata and oauth values, entry_etag as "etag", and entry:id
	 * when useidurl holds.
	 */
	private void setOutputs(String table, DataRow row, int rowCount) throws RSBException {
		
		Vector entries = row.getNames("entry:*");
		for (int i = 0; i < entries.size(); i++) {
			String entry = (String)entries.elementAt(i);
			
			if (entry.startsWith("entry:")) {
				// Since && binds tighter than ||, inline entries are copied even when useidurl is
				// false.
				if (FormatterContext.toBoolean(connection.getAttr("useidurl"), true) && entry.equals("entry:id") || entry.startsWith("entry:inline")) {
					String columnName = FormatterContext.replace(entry, "entry:", "");
					addAttr(table, columnName, row.getValue(entry, 1));
				}
				else if (entry.equals("entry:entry_etag")) {
					String columnName = FormatterContext.replace(entry, "entry:entry_", "");
					addAttr(table, columnName, row.getValue(entry, 1));
				}
			}
		}
		
		Vector properties = row.getNames("properties:*");
		for (int i = 0; i < properties.size(); i++) {
			String property = (String)properties.elementAt(i);
			
			if (property.startsWith("properties:")) {
				String columnName = FormatterContext.replace(property, "properties:", "");
				addAttr(table, columnName, row.getValue(property, 1));
			}
		}
		
		Vector odataVals = row.getNames("odata:*");
		for (int i = 0; i < odataVals.size(); i++) {
			String odataVal = (String)odataVals.elementAt(i);
			
			String columnName = FormatterContext.replace(odataVal, "odata:", "");
			addAttr(table, columnName, row.getValue(odataVal, 1));
		}
		
		Vector oauthVals = row.getNames("oauth:*");
		for (int i = 0; i < oauthVals.size(); i++) {
			String oauthVal = (String)oauthVals.elementAt(i);
			
			String columnName = FormatterContext.replace(oauthVal, "oauth:", "");
			addAttr(table, columnName, row.getValue(oauthVal, 1));
		}
		
		String count = row.getString("odata:count");
		if (!FormatterContext.isNullOrEmpty(count))
			addAttr(table, "count", count);
		
		// with offset paging the row count is prefixed to the next page URL
		if (!FormatterContext.isNullOrEmpty(row.getValue("meta:nextpage", 1)))
			addAttr("rows@next", this.useOffsetPaging ? rowCount+"|"+row.getValue("meta:nextpage", 1) : row.getValue("meta:nextpage", 1));
	}
	
	/**
	 * Names are kept exactly as given, so the later contains checks are case-sensitive.
	 */
	private Vector getJoinedTables(String joinedTablesString) {
		String[] tables = FormatterContext.split(joinedTablesString, ",");
		Vector joinedTables = new Vector();
		for (int i = 0; i < tables.length; i++) {
			joinedTables.add(tables[i]);
		}
		return joinedTables;
	}
	
	/**
	 * Fills navTargets and navIsCollection only when navtables and navtargets have equal counts.
	 * Navtables "Orders,Notes" with navtargets "OrderList,NoteList" and naviscollection "false"
	 * maps Orders to "false" and Notes to the "true" default.
	 */
	private void setNavigationColumns(DataRow row) throws RSBException {
		String[] navTables = new String[0];
		String[] navTargetObjects = new String[0];
		String[] navIsCollectionVal = new String[0];
		if (!FormatterContext.isNullOrEmpty(row.getString("navtables")))
			navTables = FormatterContext.split(row.getString("navtables"), ",");
		if (!FormatterContext.isNullOrEmpty(row.getString("navtargets")))
			navTargetObjects = FormatterContext.split(row.getString("navtargets"), ",");
		if (!FormatterContext.isNullOrEmpty(row.getString("naviscollection")))
			navIsCollectionVal = FormatterContext.split(row.getString("naviscollection"), ",");
		
		if (navTables.length == navTargetObjects.length) {
			for (int i = 0; i < navTables.length; i++) {
				this.navTargets.put(navTables[i], navTargetObjects[i]);
				if (navIsCollectionVal.length > i)
					this.navIsCollection.put(navTables[i], navIsCollectionVal[i]);
				else
					this.navIsCollection.put(navTables[i], "true");
			}
		}
	}
	
	/**
	 * Called for each item a context.call fires back; appends its DataRow to results, which the
	 * caller reads after the call returns.
	 */
	public void fireItem(RSBItem item) throws RSBException {
		DataRow row = ((ItemAdapter)item).getRow();
		
		this.results.add(row);
	}
}
