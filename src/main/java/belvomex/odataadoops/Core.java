/*
 * Turns OData metadata and entity rows held in the shared results vector into output items pushed
 * on an RSBContext, and builds the key URLs and request bodies used when writing entities.
 * commonSetup must run before any other method, because it stores the context, creates requestItem
 * from the input and normalizes baseUrl, and the later methods read all three. pushColumns and
 * pushFunctions read only the first row of results, while pushResults walks every row. Emitted
 * names pass through usedColumnNames so that repeats get numeric suffixes. buildPropertyTables
 * sorts a row's values into simple columns and complex types, which buildUpdateJSON or
 * buildUpdateXML then serialize, and the getIdUrl overloads build key paths such as
 * "Orders(OrderID=5)".
 */
package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.ODataException;
import ValdaLia.ODataProperty;
import ValdaLia.DataRow;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;

/**
 * Handles common outputs and tweaks to the metadata.
 */
public class Core {

  /**
   * Rows read by pushColumns, pushFunctions and pushResults, each cast to DataRow.
   * appendDetectedODataVersion empties it before it calls its feed.
   */
  protected Vector results = new Vector();
  /**
   * Lower-case names already emitted for the current output item, used to add numeric suffixes to
   * repeats. Only pushResults clears it, after each row it pushes, so names recorded by
   * pushColumns stay until then.
   */
  protected Vector usedColumnNames = new Vector();
  /**
   * Set by commonSetup; every other method dereferences it, so they fail if commonSetup has not
   * run first.
   */
  protected RSBContext context = null;
  /**
   * Fresh item built from the input in commonSetup. pushFunctions reads "procedure" from it,
   * appendDetectedODataVersion writes "odataversion" to it, and getIdUrl reuses it as the request
   * for its feeds.
   */
  protected RSBItem requestItem = null;
  /**
   * Service root from the connection settings, kept ending in "/" so that appending a table name
   * gives a valid path.
   */
  protected String baseUrl = "";
  /**
   * When true, pushResults prefixes the next-page link with the running row count and a "|".
   */
  protected boolean useOffsetPaging = false;

  /**
   * Must be called first: it binds the context, rebuilds requestItem and reads the url only after
   * Connection.setupConnection has run.
   */
  protected void commonSetup(RSBContext cntx) throws RSBException {
    context = cntx;
    // Clear out the  request.
    requestItem = context.createItem();
// Later methods set tablename, query:table and connectionobject on requestItem, so those writes
// land on this new item and not on the input item.
FormatterContext.copyAttributes(context.getInputItem(), requestItem, false);

    // Setup the inputs for sending to the ODATA Service API.
    Connection.setupConnection(context, requestItem);
    // The url is read after setupConnection so that it reflects whatever that call applied to the
    // "_connection" item.
    baseUrl = ((RSBLanguageService) context.getService("language.service")).getItem("_connection").getAttr("url");
    // Appends "/" when the last slash is not the final character, so "svc" becomes "svc/" and
    // "svc/" stays as it is. An empty url stays empty, because lastIndexOf gives -1 and length
    // minus one is also -1.
    if (baseUrl.lastIndexOf("/") != baseUrl.length() - 1) baseUrl = baseUrl + "/";
  }
  
  /**
   * Grabs the odata version from the appropriate scope and sets it on the request item.
   */
  protected void appendDetectedODataVersion(RSBItem outputItem) throws RSBException {
	// Swaps query:table and connectionobject on the caller's item for the current query table and
	// connection, runs the column feed and copies the detected version onto requestItem.
	RSBItem _query = ((RSBLanguageService) context.getService("language.service")).getItem("_query");
    
	// Save the original values.
	String old_table_name = outputItem.getAttr("query:table");
	// The originals are kept so that the caller's item looks unchanged after the feed call.
	String old_connection = outputItem.getAttr("connectionobject");
	
	// Set into the item.
    outputItem.setAttr("query:table", _query.getAttr("table"));
    // The connection is passed by its hash code and not as an object, so the feed can find it
    // again from this value.
    outputItem.setAttr("connectionobject", Connection.getConnectionHashcode(context));
    
    // Rows gathered before this call are dropped here.
    results.clear();
    RSBItem[] resultSet = context.getFeed("odataadoGetTableColumns", outputItem);
    
    // When the feed returns no rows, requestItem keeps whatever odataversion it already had.
    if (resultSet.length > 0) {
        requestItem.setAttr("odataversion", resultSet[0].getAttr("detected_odata_version"));
    }
    
    // Reset.
    outputItem.setAttr("query:table", old_table_name);
    // The restore runs only when the feed returns; if getFeed throws, the caller's item keeps the
    // swapped values.
    outputItem.setAttr("connectionobject", old_connection);
  }

  /**
   * Does nothing when results is empty. Otherwise it reads the first row and pushes, in order, an
   * optional Id column, an optional Etag column, one column for each Edm-typed property and then
   * any pseudo-columns. Every item carries the same entity, namespace, navigation lists and OData
   * version.
   */
  public void pushColumns() throws RSBException {
    RSBItem _connection = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");

    String columnSize = _connection.getAttr("columnsize");
    String defaultColumnSize = _connection.getAttr("defaultcolumnsize");
    // Here useidurl defaults to false, so the Id column appears only when the setting is on.
    Boolean useIdUrl = FormatterContext.toBoolean(_connection.getAttr("useidurl"), false);
    Boolean useEtags = FormatterContext.toBoolean(_connection.getAttr("useetags"), false);
    String colValue = "";

    if (results.size() > 0) {
      DataRow row = (DataRow) results.get(0);
      
	  // Build the navitables, navitargets lists.
      String navitables = "";
      // Builds a comma list from values numbered 1 to count, which is why the index is x + 1. For
      // example, two entity sets Orders and Customers give "Orders,Customers", and a count of zero
      // leaves the list empty.
      for (int x = 0; x < row.getCount("navigationproperty_entityset"); x++){
        if (navitables.length() > 0) navitables = navitables + ",";
        navitables = navitables + row.getValue("navigationproperty_entityset", x + 1);
      }
	  
      String navigationTargets = "";
      for (int x = 0; x < row.getCount("navigationproperty_name"); x++){
        if (navigationTargets.length() > 0) navigationTargets = navigationTargets + ",";
        navigationTargets = navigationTargets + row.getValue("navigationproperty_name", x + 1);
      }
      
      String naviCollection = "";
      for (int x = 0; x < row.getCount("navigationproperty_iscollection"); x++){
        if (naviCollection.length() > 0) naviCollection = naviCollection + ",";
        naviCollection = naviCollection + row.getValue("navigationproperty_iscollection", x + 1);
      }
	  
	  // Use the configured version unless it is empty or AUTO.
	  String autoOdataVersion = row.getString("odataversion");
	  // A configured version wins unless it is empty or "auto" in any letter case. For example,
	  // "4.0" is used as given, while "Auto" falls back to the detected odataversion from the row.
	  if (!FormatterContext.isNullOrEmpty(_connection.getAttr("odataversion")) && !_connection.getAttr("odataversion").toUpperCase().equals("AUTO")){
	    autoOdataVersion = _connection.getAttr("odataversion");
	  }

      // Add in the Id column if setup to use idurl.
      if (useIdUrl){
        // The Id column is the only key when useidurl is on, which is why discovered properties
        // report IsKey false further down.
        context.setOutput("other:int_ColumnName", "BelvoMex.Id");
        context.setOutput("ColumnName", "Id");
        context.setOutput("IsKey", "true");
        context.setOutput("other:internalkey", "false");
        context.setOutput("SystemDataType", "string");
        context.setOutput("IsReadOnly", "true");
        context.setOutput("Description", "The Id of the row.");
        context.setOutput("other:DataSourceDataType", "Edm.String");
        context.setOutput("EntityName", row.getString("entityname"));
        context.setOutput("SchemaNamespace", row.getString("schemanamespace"));
	    context.setOutput("navtables", navitables);
		context.setOutput("navtargets", navigationTargets);
		context.setOutput("naviscollection", naviCollection);
        context.setOutput("values", "");
		context.setOutput("detected_odata_version", autoOdataVersion);
        context.pushItem();

		// Recorded in lower case so that a later property named "Id" is renamed "Id2".
		usedColumnNames.add("id");
      }

      if (useEtags){
        // Read-only Etag column; its name is recorded as "etag" so that a property with the same
        // name gets a suffix.
        context.setOutput("other:int_ColumnName", "BelvoMex.Etag");
        context.setOutput("ColumnName", "Etag");
        context.setOutput("IsKey", "false");
        context.setOutput("other:internalkey", "false");
        context.setOutput("SystemDataType", "string");
        context.setOutput("IsReadOnly", "true");
        context.setOutput("Description", "The Etag of the Entity.");
        context.setOutput("other:DataSourceDataType", "Edm.String");
        context.setOutput("EntityName", row.getString("entityname"));
        context.setOutput("SchemaNamespace", row.getString("schemanamespace"));
	    context.setOutput("navtables", navitables);
		context.setOutput("navtargets", navigationTargets);
		context.setOutput("naviscollection", naviCollection);
        context.setOutput("values", "");
		context.setOutput("detected_odata_version", autoOdataVersion);
        context.pushItem();

		usedColumnNames.add("etag");
      }

      // Add in the the discovered columns.
      for (int i = 1; i < row.getCount("property_name") + 1; i++){
		// Dots are not kept in column names, so "Address.City" becomes "Address_City" before the
		// repeat check.
		String columnName =  FormatterContext.replace(row.getValue("property_name", i), ".", "_");
		if (usedColumnNames.contains(columnName.toLowerCase())){
	      // Counts up from 2 until the lowered name plus number is free. For example, with "id"
	      // and "id2" taken, "Id" becomes "Id3".
	      int inc = 2;
		  while (usedColumnNames.contains(columnName.toLowerCase() + inc)){
		    inc++;
		  }
		  columnName = columnName + inc;
		}
		
        //Check if edm. mapping exists in row.getValue("property_type", i) string
        String propValue = row.getValue("property_type", i);
        // Only Edm types are kept as columns. A namespaced form such as "Ns.Edm.String" is cut
        // down to "Edm.String". Any other type is skipped with no column pushed, and because names
        // are only recorded for pushed columns, a skipped property does not reserve its name.
        if (propValue.startsWith("Edm.")) {
			propValue = propValue;
		} else if (propValue.contains(".Edm.")){
			propValue = propValue.substring(propValue.indexOf(".Edm.")+1,propValue.length());
		} else {
			continue;
		}

        // Only these Edm types get a specific system type. Edm.String, Edm.Guid, Edm.Date,
        // Edm.Binary and any other Edm type fall to "string".
        if (propValue.equals("Edm.Boolean")) {
          colValue = "boolean";
        } else if (propValue.equals("Edm.DateTime") || propValue.equals("Edm.DateTimeOffset")){
          colValue = "datetime";
        } else if (propValue.equals("Edm.Time") || propValue.equals("Edm.TimeOfDay")) {
          colValue = "time";
        } else if (propValue.equals("Edm.Double") || propValue.equals("Edm.Single")) {
          colValue = "double";
        } else if (propValue.equals("Edm.Decimal")) {
          colValue = "decimal";
        } else if (propValue.equals("Edm.Byte") || propValue.equals("Edm.SByte") || propValue.equals("Edm.Int16") || propValue.equals("Edm.Int32")) {
          colValue = "int";
        } else if (propValue.equals("Edm.Int64")) {
          colValue = "long";
        } else {
          colValue = "string";
        }

        // The internal name keeps the original property name, dots included, while ColumnName
        // carries the renamed form. getIdUrl reads other:int_ColumnName first when it looks up key
        // values.
        context.setOutput("other:int_ColumnName", row.getValue("property_name", i));
        context.setOutput("ColumnName", columnName);
		usedColumnNames.add(columnName.toLowerCase());
        // The raw property_type is written here, not the trimmed propValue, so a namespaced type
        // such as "Ns.Edm.String" stays whole in the output.
        context.setOutput("other:DataSourceDataType", row.getValue("property_type", i));
        context.setOutput("SystemDataType", colValue);
        // With the Id column present, every discovered property is marked as not a key. The real
        // key flag survives in other:internalkey, which the second getIdUrl reads.
        if (useIdUrl){
          context.setOutput("IsKey", "false");
        } else {
          context.setOutput("IsKey", row.getValue("property_iskey", i));
        }
        context.setOutput("other:internalkey", row.getValue("property_iskey", i));
        context.setOutput("IsReadOnly", "false");
        context.setOutput("Description", "This field is dynamic and maps to the OData column with the same name.");
        context.setOutput("Required", row.getValue("property_required", i));
        context.setOutput("EntityName", row.getString("entityname"));
        context.setOutput("SchemaNamespace", row.getString("schemanamespace"));
        context.setOutput("other:iscollection", row.getValue("property_iscollection", i));
        context.setOutput("values", row.getValue("property_members", i));
	    context.setOutput("navtables", navitables);
		context.setOutput("navtargets", navigationTargets);
		context.setOutput("naviscollection", naviCollection);
		context.setOutput("detected_odata_version", autoOdataVersion);

        // Size is chosen in order: the fixed columnsize setting, then a max length that isNumeric
        // accepts, then defaultcolumnsize, then 60 for time types. For example, with no columnsize
        // and a max length of "50" the size is "50". A max length that isNumeric rejects falls
        // through to defaultcolumnsize if one is set.
        if (columnSize != null && !columnSize.equals("")) {
          context.setOutput("ColumnSize", "" + columnSize);
        } else if (!FormatterContext.isNullOrEmpty(row.getValue("property_maxlength", i)) && FormatterContext.isNumeric(row.getValue("property_maxlength", i))){
          context.setOutput("ColumnSize", row.getValue("property_maxlength", i));
        } else if (defaultColumnSize != null && !defaultColumnSize.equals("")) {
          context.setOutput("ColumnSize", "" + defaultColumnSize);
        } else if (propValue.equals("Edm.Time") || propValue.equals("Edm.TimeOfDay")) {
          context.setOutput("ColumnSize", "60");
        }

        // Each pushItem emits the outputs set since the previous push as one column entry.
        context.pushItem();
      }
	  
	  // "*=*" adds the fixed Filter and DirectURL columns. Any other value is read as a comma list
	  // of names, so "Top,Skip" adds a Top and a Skip column.
	  if (!FormatterContext.isNullOrEmpty(_connection.getAttr("pseudocolumns"))){
		if (_connection.getAttr("pseudocolumns").equals("*=*")){
		  // A pseudo-column is skipped when a real column already took the name, so a discovered
		  // property called Filter wins over the built-in one.
		  if (!usedColumnNames.contains("filter")){
            context.setOutput("other:int_ColumnName", "BelvoMex.Filter");
            context.setOutput("ColumnName", "Filter");
            context.setOutput("other:DataSourceDataType", "String");
            context.setOutput("SystemDataType", "string");
            context.setOutput("IsKey", "false");
            context.setOutput("other:internalkey", "false");
            context.setOutput("IsReadOnly", "true");
            context.setOutput("Description", "An optional custom filter that can be used instead of the one generated from the Query. Only used when selecting data.");
            context.setOutput("Required", "false");
            context.setOutput("EntityName", row.getString("entityname"));
            context.setOutput("SchemaNamespace", row.getString("schemanamespace"));
	        context.setOutput("navtables", navitables);
		    context.setOutput("navtargets", navigationTargets);
		    context.setOutput("naviscollection", naviCollection);
			context.setOutput("detected_odata_version", autoOdataVersion);
            context.setOutput("values", "");
            context.pushItem();
		  }

		  if (!usedColumnNames.contains("directurl")){
            context.setOutput("other:int_ColumnName", "BelvoMex.DirectURL");
            context.setOutput("ColumnName", "DirectURL");
            context.setOutput("other:DataSourceDataType", "String");
            context.setOutput("SystemDataType", "string");
            context.setOutput("IsKey", "false");
            context.setOutput("other:internalkey", "false");
            context.setOutput("IsReadOnly", "true");
            context.setOutput("Description", "A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL during a SELECT.");
            context.setOutput("Required", "false");
            context.setOutput("EntityName", row.getString("entityname"));
            context.setOutput("SchemaNamespace", row.getString("schemanamespace"));
	        context.setOutput("navtables", navitables);
		    context.setOutput("navtargets", navigationTargets);
		    context.setOutput("naviscollection", naviCollection);
		    context.setOutput("detected_odata_version", autoOdataVersion);
            context.setOutput("values", "");
            context.pushItem();
		  }
		} else {
		  // Each listed name becomes a read-only string column prefixed in other:int_ColumnName,
		  // unless its lower-case form was already used.
		  String[] pseudoColumns = FormatterContext.split(_connection.getAttr("pseudocolumns"), ",");
		  for (int i = 0; i < pseudoColumns.length; i++){
		    if (!usedColumnNames.contains(pseudoColumns[i].toLowerCase())){
              context.setOutput("other:int_ColumnName", "BelvoMex." + pseudoColumns[i]);
              context.setOutput("ColumnName", pseudoColumns[i]);
              context.setOutput("other:DataSourceDataType", "String");
              context.setOutput("SystemDataType", "string");
              context.setOutput("IsKey", "false");
              context.setOutput("other:internalkey", "false");
              context.setOutput("IsReadOnly", "true");
              context.setOutput("Description", "The pseudo-column " + pseudoColumns[i] + " available for inputs only.");
              context.setOutput("Required", "false");
              context.setOutput("EntityName", row.getString("entityname"));
              context.setOutput("SchemaNamespace", row.getString("schemanamespace"));
			  context.setOutput("navtables", navitables);
		      context.setOutput("navtargets", navigationTargets);
		      context.setOutput("naviscollection", naviCollection);
		      context.setOutput("detected_odata_version", autoOdataVersion);
              context.setOutput("values", "");
              context.pushItem();
		    }
		  }
		}
	  }
    }
  }


  /**
   * Pushes the first row's function import name as "table". With no procedure on requestItem the
   * name is always pushed; otherwise it is pushed only on a case-insensitive match, so "getorders"
   * matches "GetOrders". Nothing is pushed when results is empty or the name is empty.
   */
  public void pushFunctions() throws RSBException {
    RSBItem _connection = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
    String table = requestItem.getAttr("procedure");

    if (results.size() > 0) {
      DataRow row = (DataRow) results.get(0);

      if (!FormatterContext.isNullOrEmpty(row.getString("functionimport_name"))){
        if (FormatterContext.isNullOrEmpty(table)) {
          context.setOutput("table", row.getString("functionimport_name"));
          context.pushItem();
        } else if (table.toLowerCase().equals(row.getString("functionimport_name").toLowerCase())){
          context.setOutput("table", row.getString("functionimport_name"));
          context.pushItem();
		}
	  }
    }
  }
  
  /**
   * Builds the key URL for one row. When useidurl is on, which is the default here when the
   * setting is unset, the row's "id" value is returned as is. Otherwise each key in metadata adds
   * "name=value" after defaultRequest. For example, "Orders" with an Edm.Int32 key OrderID of 5
   * gives "Orders(OrderID=5)". When no key has a value, the result is "".
   */
  @SuppressWarnings("rawtypes")
protected String getIdUrl(Hashtable metadata, Object row, String defaultRequest, double version) throws RSBException {
	String result = "";
    String entitySet = defaultRequest;
	DataRow nodeRow = (DataRow) row;
	
    // Check Session Settings.
    RSBLanguageService lenguageService = (RSBLanguageService) context.getService("language.service");
    RSBItem _connection = lenguageService.getItem("_connection");
    RSBItem _query = lenguageService.getItem("_query"); 

	// Unlike pushColumns, this defaults useidurl to true when the setting is missing.
	if (Boolean.valueOf(FormatterContext.toBoolean(_connection.getAttr("useidurl"), true))){
	  // Use the entry id as the ID URL.
	  result = nodeRow.getString("id");
	} else {  
	  // Build the ID URL based on the supplied Metadata entries.
	  Enumeration properties = metadata.elements();
	  while(properties.hasMoreElements()){
	    ODataProperty col = (ODataProperty) properties.nextElement();
		
		// Only key properties form the URL. Synthetic BelvoMex.* columns and empty values are
		// skipped. Keys come out in Hashtable enumeration order, which is undefined, for example
		// "Orders(OrderID=5,Line=2)".
		if (col.isKey) {
		  // Values are computed by request and are not valid columns here.
		  String columnName = col.internalName;
		  // Falls back to the display name when no internal name is set. A missing Edm type is
		  // derived from the system type, so "long" becomes "Edm.Int64".
		  if (FormatterContext.isNullOrEmpty(columnName)) columnName = col.name;
	      String dataType = col.dataType;
	      if (FormatterContext.isNullOrEmpty(dataType)) dataType = getEdmType(col.systemType);
		  // The key value is read from the row by the chosen column name; an empty value leaves
		  // that key out of the URL.
		  String pathValue = nodeRow.getString(columnName);
		  
		  if (!columnName.startsWith("BelvoMex.") && !FormatterContext.isNullOrEmpty(pathValue)){
		    pathValue = getUrlFormattedValue(dataType, pathValue, version);
            if (result.equals("")) {
              // The first key opens the parenthesis after the entity set and each later key adds a
              // comma, so two keys give "Orders(OrderID=5,Line=2".
              result = entitySet + "(" + FormatterContext.escape(columnName) + "=" + pathValue;
            } else {
              result = result + "," + FormatterContext.escape(columnName) + "=" + pathValue;
            }
		  }
		}
		
	  }
	
	  // The parenthesis is closed only when at least one key was written, so a row with no key
	  // values returns "".
	  if (!FormatterContext.isNullOrEmpty(result)) result = result + ")";
	}
	
	return result;
  }

	
  /**
   * Builds the key URL for an item of the current query table. It returns "" for a null query or a
   * "sys_" table. With useidurl on and usePropertiesOnly false, it returns the input "id".
   * Otherwise it looks up the table's href and key columns through two feeds and joins the item's
   * key values as in "svc/Orders(OrderID=5)".
   */
  @SuppressWarnings("rawtypes")
protected String getIdUrl(boolean usePropertiesOnly, RSBItem item) throws RSBException {
	String entitySet = "";
    String result = "";
	double version = 3.0;
	
    // Check Session Settings.
    RSBLanguageService lenguageService = (RSBLanguageService) context.getService("language.service");
    RSBItem _connection = lenguageService.getItem("_connection");
    RSBItem _query = lenguageService.getItem("_query");
	
    // Short-circuit internal SELECTs.
    if (_query == null || _query.getAttr("table").startsWith("sys_")) return result;
	
	// The current query's table names both the lookup and the entity set.
	String newTable = _query.getAttr("table");
	entitySet = (newTable == null) ? _query.getAttr("table") : newTable;
    // Passing usePropertiesOnly forces key building even when useidurl is on.
    if (Boolean.valueOf(FormatterContext.toBoolean(_connection.getAttr("useidurl"), true)) && !usePropertiesOnly){
	  // The input id is returned unchanged, with no formatting.
	  result = context.getInput("id");
    } else  if (!FormatterContext.isNullOrEmpty(entitySet)){
	
	  // Look up the table and its key columns to build the ID URL.
	  String href = "";

	  // These attributes stay on the shared requestItem after this method returns.
	  requestItem.setAttr("tablename", entitySet);
	  requestItem.setAttr("connectionobject", _connection.getAttr("connectionobject"));
      // Only the first table returned is checked. No result at all throws TableNotFound.
      RSBItem[] resultSet = context.getFeed("odataadoGetTables", requestItem);
	  if (resultSet.length > 0){
        RSBItem col = resultSet[0];
		// Compared case-insensitively; if the first table has another name, href stays empty.
		if (entitySet.toLowerCase().equals(col.getAttr("TableName").toLowerCase())){
	      href = col.getAttr("tablehref");
	      // Without a tablehref the path is baseUrl plus the table name, so "svc/" and "Orders"
	      // give "svc/Orders".
	      if (FormatterContext.isNullOrEmpty(href)) href = baseUrl + col.getAttr("TableName");
		}
	  } else {
	    throw new RSBException("TableNotFound", "Unable to find the table " + entitySet + ".");
	  }

      requestItem.setAttr("query:table", entitySet);
	  requestItem.setAttr("connectionobject", _connection.getAttr("connectionobject"));
      // The column items carry the same attribute names pushColumns writes: other:internalkey,
      // other:int_ColumnName, other:DataSourceDataType and detected_odata_version.
      resultSet = context.getFeed("odataadoGetTableColumns", requestItem);
	  String entryXML = "";
	  String entryJSON = ""; 
	  for (int i = 0; i < resultSet.length; i++){
	    RSBItem col = resultSet[i];
		
		// Identify the OData version.
		if (i == 0) version = FormatterContext.toDouble(col.getAttr("detected_odata_version"), 3.0);
		
		// Uses other:internalkey rather than IsKey, so keys are found even when the Id column has
		// set every IsKey to false.
		boolean isKey = FormatterContext.toBoolean(col.getAttr("other:internalkey"), false);
	    String columnName = col.getAttr("other:int_ColumnName"); 
		if (FormatterContext.isNullOrEmpty(columnName)) columnName = col.getAttr("columnname");
	    String dataType = col.getAttr("other:DataSourceDataType");
		if (FormatterContext.isNullOrEmpty(dataType)) dataType = getEdmType(col.getAttr("systemdatatype"));
	    // The value is looked up by the internal name. In properties-only mode it is read under a
	    // "properties:" prefix, for example "properties:OrderID".
	    String pathValue = item.getAttr(columnName);
		if (usePropertiesOnly) pathValue = item.getAttr("properties:" + columnName );
		
		// Keys with no value are skipped, so a partly filled item yields a shorter predicate or
		// "".
		if (isKey && !FormatterContext.isNullOrEmpty(pathValue)){
		  pathValue = getUrlFormattedValue(dataType, pathValue, version);
          if (result.equals("")) {
            result = href + "(" + FormatterContext.escape(columnName) + "=" + pathValue;
          } else {
            result = result + "," + FormatterContext.escape(columnName) + "=" + pathValue;
          }
		}
	  }
	
	  if (!FormatterContext.isNullOrEmpty(result)) result = result + ")";
	}
	
	return result;
  }
  
  /**
   * Formats a key value as a URL literal for the given OData version. From version 4, string,
   * binary and duration values are wrapped and date types are reformatted. Below 4, most types get
   * a type prefix or suffix, so an Edm.Int64 "7" becomes "7l" and an Edm.Guid g becomes "guid'g'".
   */
  private static String getUrlFormattedValue(String dataType, String pathValue, double version) throws RSBException {
  	// Type names are matched without regard to case. Any type not listed returns the value
  	// unchanged.
  	dataType = dataType.toLowerCase();
  	// Version 4 literals carry no numeric suffixes, so Int64, Decimal, Double and Guid values pass
  	// through unchanged here.
  	if (version >= 4){
	  if (dataType.equals("edm.date")) {
		pathValue = FormatterContext.formatDate(pathValue, "", "yyyy-MM-dd");
	  } else if (dataType.equals("edm.datetimeoffset")) {
		pathValue = FormatterContext.formatDate(pathValue, "", "yyyy-MM-dd'T'HH:mm:sszzz");
	  } else if (dataType.equals("edm.timeofday")) {
		pathValue = FormatterContext.formatDate(pathValue, "", "HH:mm:ss");
	  } else if (dataType.equals("edm.binary")) {
		pathValue = "binary'" + pathValue + "'";
	  } else if (dataType.equals("edm.duration")) {
		pathValue = "duration'" + pathValue + "'";
	  } else if (dataType.equals("edm.string")) {
		pathValue = "'" + FormatterContext.escape(pathValue) + "'";
	  }
	} else {
	  // Pre-4 syntax puts date and time values inside quotes after a type name, such as
	  // "datetime'...'".
	  if (dataType.equals("edm.datetime")) {
		pathValue = "datetime'" + FormatterContext.formatDate(pathValue, "", "yyyy-MM-dd'T'HH:mm:sszzz") + "'";
	  } else if (dataType.equals("edm.datetimeoffset")) {
		pathValue = "datetimeoffset'" + FormatterContext.formatDate(pathValue, "", "yyyy-MM-dd'T'HH:mm:sszzz") + "'";
	  } else if (dataType.equals("edm.time")) {
		pathValue = "time'" + FormatterContext.formatDate(pathValue, "", "HH:mm:ss") + "'";
	  } else if (dataType.equals("edm.guid")) {
		pathValue = "guid'" + pathValue + "'";
	  } else if (dataType.equals("edm.int64")) {
		pathValue = pathValue + "l";
	  } else if (dataType.equals("edm.decimal")) {
		pathValue = pathValue + "m";
	  } else if (dataType.equals("edm.double")) {
		pathValue = pathValue + "d";
	  } else if (dataType.equals("edm.single") || dataType.equals("edm.float")) {
		pathValue = pathValue + "f";
	  } else if (dataType.equals("edm.binary")) {
		pathValue = "X'" + FormatterContext.escape(pathValue) + "'";
	  } else if (dataType.startsWith("edm.geography")) {
		pathValue = "geography'" + FormatterContext.escape(pathValue) + "'";
	  } else if (dataType.equals("edm.string")) {
		pathValue = "'" + FormatterContext.escape(pathValue) + "'";
	  }
	}
	
	return pathValue;
  }
  
  /**
   * Zero for both arguments means no rows have been output yet and there is no limit.
   */
  public void pushResults() throws RSBException {
    this.pushResults(0, 0);
  }

  /**
   * Pushes one output item per result row, built from its entry, properties, odata and oauth
   * values, plus count and next-page attributes. rowCount is the number of rows already output,
   * and an outputLimit of zero or less means no limit. For example, with rowCount 0, a limit of 2
   * and three rows, rows 1 and 2 are pushed and rows@next can be set only on row 1.
   */
  @SuppressWarnings("rawtypes")
  public void pushResults(int rowCount, int outputLimit) throws RSBException {
    RSBLanguageService lenguageService = (RSBLanguageService) context.getService("language.service");
    RSBItem _connection = lenguageService.getItem("_connection");
    
    for (int j = 0; j < results.size(); j++) {
      DataRow row = (DataRow) results.get(j);
	  // From the entry values only three kinds are kept: "entry:id" as "id" when useidurl is on
	  // (default true), any "entry:inline..." name with the prefix removed, and "entry:entry_etag"
	  // as "etag".
	  Vector rowNames = row.getNames("entry:*");
	  for (int x = 0; x < rowNames.size(); x++){
	    String colName = (String) rowNames.elementAt(x);
		if (colName.startsWith("entry:")){
		  if ((FormatterContext.toBoolean(_connection.getAttr("useidurl"), true) && colName.equals("entry:id")) || colName.startsWith("entry:inline")){
          addAttr(FormatterContext.replace(colName, "entry:", ""), row.getValue(colName, 1));
		  } else if (colName.equals("entry:entry_etag")){
          addAttr(FormatterContext.replace(colName, "entry:entry_", ""), row.getValue(colName, 1));		    
		  }
		}
	  }

	  // Columns.
	  rowNames = row.getNames("properties:*");
	  for (int x = 0; x < rowNames.size(); x++){
	    String colName = (String) rowNames.elementAt(x);
		if (colName.startsWith("properties:")){
          // Property names lose their prefix and pass through addAttr. A property called "id" that
          // comes after the entry id is therefore emitted as "id2".
          addAttr(FormatterContext.replace(colName, "properties:", ""), row.getValue(colName, 1));
		}
	  }

	  // Request-based columns.
	  rowNames = row.getNames("odata:*");
	  for (int x = 0; x < rowNames.size(); x++){
	    String colName = (String) rowNames.elementAt(x);
        // Every odata: and oauth: value is copied with its prefix removed.
        addAttr(FormatterContext.replace(colName, "odata:", ""), row.getValue(colName, 1));
	  }

	  rowNames = row.getNames("oauth:*");
	  for (int x = 0; x < rowNames.size(); x++){
	    String colName = (String) rowNames.elementAt(x);
        addAttr(FormatterContext.replace(colName, "oauth:", ""), row.getValue(colName, 1));
	  }
	  
	  // Push in the count.
	  String count = row.getString("odata:count");
      if (!FormatterContext.isNullOrEmpty(count)) {
	    addAttr("count", count);
	  }
	  
	  // Push in the next page or main data entry page.
	  rowCount = rowCount + 1;
	  // A next-page link is kept only while the running count is below the limit. With offset
	  // paging, a link on the third row becomes "3|" followed by the link.
	  if (!FormatterContext.isNullOrEmpty(row.getValue("meta:nextpage", 1)) && (rowCount < outputLimit || outputLimit <= 0)){
		addAttr("rows@next", (useOffsetPaging) ? rowCount + "|" + row.getValue("meta:nextpage", 1) : row.getValue("meta:nextpage", 1));      	    
	  }

	  if (rowCount <= outputLimit || outputLimit <= 0){
        // Rows beyond the limit are not pushed, and their names stay in usedColumnNames.
        context.pushItem();
		// Clearing after each push lets the next row reuse the same attribute names without
		// suffixes.
		usedColumnNames.clear();
	  }
    }
  }

  /**
   * Avoids collisions in attribute names by prefixing the name with inter when one is given.
   */
  protected void addAttr(String inter, String attr, String value) throws RSBException {
	// An inter of "Address" and an attr of "City" give "Address_City"; an empty inter passes attr
	// unchanged.
	if (!FormatterContext.isNullOrEmpty(inter)){
	  addAttr(inter + "_" + attr, value);
	} else {
	  addAttr(attr, value);
	}
  }

  /**
   * Avoids collisions in attribute names. Adds all columns to a Vector that tracks used columns.
   */
  protected void addAttr(String attr, String value) throws RSBException {
	// The lookup lowercases the name, and repeats get suffixes starting at 2. The name is recorded
	// in lower case, so a name that differs only in case is a repeat.
	if (usedColumnNames.contains(attr.toLowerCase())){
	  // For example, with "name" and "name2" taken, "Name" becomes "Name3".
	  int inc = 2;
	  while (usedColumnNames.contains(attr.toLowerCase() + inc)){
	    inc++;
	  }
	  attr = attr + inc;
	}
	// The suffixed name is recorded too, so a later literal "Name2" finds "name2" taken and
	// becomes "Name22".
	usedColumnNames.add(attr.toLowerCase());
	context.setOutput(attr, value);
  }

  /**
   * Copies element by element into a new Vector; the elements themselves are shared with the
   * source.
   */
  public Vector copyVector(Vector source){
	Vector copy = new Vector();
	for (int x = 0; x < source.size(); x++){
	  copy.add(source.elementAt(x));
	}
	return copy;
  }
  
  /**
   * Maps a system type name back to an Edm type, ignoring case, so "DATE" and "datetime" both give
   * "Edm.DateTime". Only "integer" maps to Edm.Int32, and any unlisted name becomes Edm.String.
   * Null or empty input is returned unchanged.
   */
  public static String getEdmType(String dataType){
    if (!FormatterContext.isNullOrEmpty(dataType)){
      String testValue = dataType.toLowerCase();

	  if (testValue.equals("double")){
	    dataType = "Edm.Double";
	  } else if (testValue.equals("decimal")){
	    dataType = "Edm.Decimal";
	  } else if (testValue.equals("boolean")){
	    dataType = "Edm.Boolean";
	  } else if (testValue.equals("time")){
	    dataType = "Edm.Time";
	  } else if (testValue.equals("datetime") || testValue.equals("date")){
	    dataType = "Edm.DateTime";
	  } else if (testValue.equals("integer")){
		dataType = "Edm.Int32";
	  } else if (testValue.equals("long")){
		dataType = "Edm.Int64";
	  } else {
		dataType = "Edm.String";
	  }
	}
	
	return dataType;
  }

  /**
   * Doubles each single quote, so "O'Brien" becomes "O''Brien". Null or empty input is returned
   * unchanged.
   */
  protected String SQLEscape(String str){
    if (!FormatterContext.isNullOrEmpty(str)){
      if (str.indexOf("'") >= 0) str = str.replace("'", "''");
    }
    return str;
  }

  @SuppressWarnings("rawtypes")
protected String buildInsertJSON(Vector newColumns, Hashtable newComplexTypes, double odataVersion, String schemaNamespace, String entityType) throws RSBException {
    return buildUpdateJSON(newColumns, newComplexTypes, odataVersion, schemaNamespace, entityType, "");
  }

  @SuppressWarnings("rawtypes")
protected String buildUpdateJSON(Vector newColumns, Hashtable newComplexTypes, double odataVersion, String schemaNamespace, String entityType, String odataIdUrl) throws RSBException {
	StringBuilder sb = new StringBuilder();
	
	// A namespace "NS" and an entity type "Order" give "#NS.Order".
	sb.append("  \"@odata.type\": " + FormatterContext.jsonQuote("#" + schemaNamespace + "." + entityType));
	if (!FormatterContext.isNullOrEmpty(odataIdUrl)) sb.append(",\r\n  \"@odata.id\": " + FormatterContext.jsonQuote(odataIdUrl));
	
	for (int x = 0; x < newColumns.size(); x++){
	  ODataProperty col = (ODataProperty) newColumns.elementAt(x);
	  if (col.isRaw){
	    // Add the raw property.
		sb.append(",\r\n  \"" + col.name + "\": " + col.value);
	  } else {
		// Column type as a property.
		String output = formatPropertyJSON(col, "  ");
		sb.append(",\r\n" + output);
	  }
	}

	// Add the complex types.
	Enumeration properties = newComplexTypes.keys();
    while (properties.hasMoreElements()) {
      String key = (String) properties.nextElement();
      ODataProperty col = (ODataProperty) newComplexTypes.get(key);
      
      if (col.subProperties.size() > 0) {
	    // A complex Type.
        Enumeration subProperties = col.subProperties.keys();
	    sb.append(",\r\n  \"" + col.name + "\": {\r\n");
        // The counter puts a separator before every sub-property except the first.
        int i = 1;
        while (subProperties.hasMoreElements()) {
	      if (i > 1) sb.append(",\r\n");
          String subKey = (String) subProperties.nextElement();
		  String output = formatPropertyJSON((ODataProperty) col.subProperties.get(subKey), "    ");
	      sb.append(output);
          i++;
        }
	    sb.append("\r\n  }\r\n");
      } else {
		// Column type as a property.
		ODataProperty subCol = (ODataProperty) newComplexTypes.get(key);
	    // A complex entry with no sub-properties is written as a name with its unquoted value.
	    sb.append(",\r\n  \"" + subCol.name + "\": " + subCol.value + "\r\n");
	  }
    }
	
	// The members are wrapped in braces to form one JSON object.
	return "{\r\n" + sb.toString() + "\r\n}";
  }

  /**
   * An insert is an update body with an empty id URL, so no Atom id element is written.
   */
  @SuppressWarnings("rawtypes")
protected String buildInsertXML(Vector newColumns, Hashtable newComplexTypes, double odataVersion, String schemaNamespace, String entityType) throws RSBException {
    return buildUpdateXML(newColumns, newComplexTypes, odataVersion, schemaNamespace, entityType, "");
  }

  /**
   * Builds the property elements first and then wraps them in an Atom entry. Raw columns are
   * written as their literal value. Complex types become typed elements that hold their
   * sub-property elements, in Hashtable enumeration order.
   */
  @SuppressWarnings("rawtypes")
protected String buildUpdateXML(Vector newColumns, Hashtable newComplexTypes, double odataVersion, String schemaNamespace, String entityType, String odataIdUrl) throws RSBException {
    StringBuilder sb = new StringBuilder();

	for (int x = 0; x < newColumns.size(); x++){
	  ODataProperty col = (ODataProperty) newColumns.elementAt(x);
	  if (col.isRaw){
	    // Add the raw property.
		sb.append(col.value + "\r\n");
	  } else {
		// Column type as a property.
		String output = formatPropertyXML(col, "      ");
		sb.append(output);
	  }
	}

	// Add the complex types.
	Enumeration properties = newComplexTypes.keys();
    while (properties.hasMoreElements()) {
      String key = (String) properties.nextElement();
      ODataProperty col = (ODataProperty) newComplexTypes.get(key);
      
      if (col.subProperties.size() > 0) {
	    // A complex Type.
        Enumeration subProperties = col.subProperties.keys();
	    // From version 4 the type gets a "#" prefix, so "NS.Address" is written as "#NS.Address".
	    sb.append("      <d:" + col.name + " m:type=\"" + ((odataVersion >= 4) ? "#" : "") + col.dataType + "\">\r\n");
        while (subProperties.hasMoreElements()) {
          String subKey = (String) subProperties.nextElement();
		  String output = formatPropertyXML((ODataProperty) col.subProperties.get(subKey), "        ");
	      sb.append(output);
        }
	    sb.append("      </d:" + col.name + ">\r\n");
      } else {
		// Column type as a property.
		ODataProperty subCol = (ODataProperty) newComplexTypes.get(key);
	    sb.append("      <d:" + subCol.name + " m:type=\"" + ((odataVersion >= 4) ? "#" : "") + subCol.dataType + "\">");
	    sb.append(subCol.value);
	    sb.append("</d:" + subCol.name + ">\r\n");
	  }
    }
	
    // The category scheme is the version 4 namespace, replaced by the older data-services scheme
    // for versions below 4.
    String category = "http://docs.oasis-open.org/odata/ns/scheme";
	if (odataVersion < 4) category = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
	
	// An id element appears only when an id URL is given. The id and the category term (namespace
	// dot entity type) are XML-encoded.
	StringBuilder entry = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" +
	  "<entry xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\r\n" +
	  "  xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"\r\n" +
	  "  xmlns=\"http://www.w3.org/2005/Atom\">\r\n" +
      ((FormatterContext.isNullOrEmpty(odataIdUrl)) ? "" : "  <id>" + FormatterContext.encodeXml(odataIdUrl) + "</id>\r\n") +
	  "  <category scheme=\"" + category + "\" term=\"" + FormatterContext.encodeXml(schemaNamespace + "." + entityType) + "\"/>\r\n" +
	  "  <content type=\"application/xml\">\r\n" +
      "    <m:properties>\r\n" +
      sb.toString() +
	  "    </m:properties>\r\n" +
	  "  </content>\r\n" +
	  "</entry>");
	
    return entry.toString();
  }

  /**
   * For each valid column with a non-empty value and a metadata entry under its lower-case name, a
   * copy of that entry gets the value and is sorted. Raw entries and plain Edm types go to
   * newColumns. A type that does not start with "Edm." goes to newComplexTypes, either as a
   * sub-property when the internal name has a dot or as a whole column when it does not.
   */
  @SuppressWarnings("rawtypes")
protected void buildPropertyTables(Vector newColumns, Hashtable newComplexTypes, Object node, Vector validColumns, Hashtable metadataProps) throws RSBException {
	DataRow nodeRow = (DataRow) node;
	
    for (int x = 0; x < validColumns.size(); x++){
	  String colName = (String) validColumns.elementAt(x);

	  String val = nodeRow.getString(colName);
	  // Empty values and columns missing from the metadata are skipped without error.
	  if (!FormatterContext.isNullOrEmpty(val) && metadataProps.containsKey(colName.toLowerCase())){
	    ODataProperty col = (ODataProperty) metadataProps.get(colName.toLowerCase());
		ODataProperty inputCol = new ODataProperty();
		// The metadata entry is copied so that setting the value and name does not change the
		// shared metadata.
		col.copyTo(inputCol);
		  
		inputCol.value = val;
		String odataType = inputCol.dataType;
		String internalName = inputCol.internalName;

		if (inputCol.isRaw){
		  // User-provided Columns.
		  newColumns.add(inputCol);
		} else if (odataType.indexOf("Edm.") != 0 && internalName.indexOf(".") > 0){
		  // A property of a Complex Type.
          String typePrefix = odataType.substring(0, odataType.indexOf("Edm."));
          // With type "NS.Address.Edm.String" and internal name "Address.City", the prefix is
          // "NS.Address.". The name does not start with it, so the sub-property is "City" of type
          // "Edm.String" inside parent "Address" of type "NS.Address".
          ODataProperty parsingCol = new ODataProperty();
          if (internalName.startsWith(typePrefix)){
             String nameAfterPrefix = internalName.substring(typePrefix.length());
             inputCol.name = nameAfterPrefix.substring(nameAfterPrefix.indexOf(".") + 1);
             parsingCol.name = nameAfterPrefix.substring(0, nameAfterPrefix.indexOf("."));
          } else {
             inputCol.name = internalName.substring(internalName.indexOf(".") + 1);
             parsingCol.name = internalName.substring(0, internalName.indexOf("."));
          }

		  inputCol.dataType = odataType.substring(odataType.indexOf("Edm."));

          // The first sub-property creates the parent entry. A second value for the same
          // sub-property throws ODataException.
          if (newComplexTypes.containsKey(parsingCol.name)){
            if (((ODataProperty) newComplexTypes.get(parsingCol.name)).subProperties.containsKey(inputCol.name)){
			  throw new ODataException("Detected an attempt to insert an invalid Complex Type."); 	
            }
            ((ODataProperty) newComplexTypes.get(parsingCol.name)).subProperties.put(inputCol.name, inputCol);
          } else {
            parsingCol.dataType = odataType.substring(0, odataType.indexOf("Edm.") - 1);
            parsingCol.subProperties.put(inputCol.name, inputCol);
            newComplexTypes.put(parsingCol.name, parsingCol);
          }
		} else if (odataType.indexOf("Edm.") != 0) {
		  // A Complex Type column.
		  inputCol.name = internalName;
		  // The type is cut before ".Edm.", so "NS.Address.Edm.String" becomes "NS.Address", and
		  // the column is keyed by its internal name.
		  inputCol.dataType = odataType.substring(0, odataType.indexOf(".Edm."));
		  newComplexTypes.put(inputCol.name, inputCol);
		} else {
		  // Simple columns.
		  newColumns.add(inputCol);
		}
	  }
	}
  }

  /**
   * The order of checks decides the output. Date types are normalized, and String, an empty type,
   * Guid or any empty value is quoted. Boolean, Decimal, Double, Int32 and Int64 are lower-cased
   * literals, so "True" becomes true. Any other type, such as Edm.Single, throws ODataException
   * unless its value is empty.
   */
  private String formatPropertyJSON(ODataProperty col, String tabs) throws RSBException {
	StringBuilder output = new StringBuilder();
    // Only the date types are reformatted. Strings, Guids and empty values of any type are
    // written as JSON strings, numbers and booleans as JSON literals.
    if (col.dataType.equals("Edm.DateTime") || col.dataType.equals("Edm.DateTimeOffset")){
        output.append(tabs + FormatterContext.jsonQuote(col.name) + ": " + FormatterContext.jsonQuote(normalizeDateTime(col.value)) + "");
      } else if (col.dataType.equals("Edm.String") || col.dataType.equals("") || col.dataType.equals("Edm.Guid") || col.value.equals("")){
        // Values are already stored as a String.
        output.append(tabs + FormatterContext.jsonQuote(col.name) + ": " + FormatterContext.jsonQuote(col.value) + "");
      } else if (col.dataType.equals("Edm.Boolean") || col.dataType.equals("Edm.Decimal") || col.dataType.equals("Edm.Double")
    		|| col.dataType.equals("Edm.Int32") || col.dataType.equals("Edm.Int64")){
        output.append(tabs + FormatterContext.jsonQuote(col.name) + ": " + col.value.toLowerCase());
        } else {
        throw new ODataException("The type " + col.dataType +" is not a recognized type. Please choose from the available types listed on http://msdn.microsoft.com/en-us/library/gg309461.aspx");
      }

    return output.toString();
  }
  
  /**
   * String and untyped values are always written as text, even when empty. Any other empty value
   * is written with m:null. Booleans are lower-cased, and DateTime and DateTimeOffset are both
   * normalized and tagged Edm.DateTime. Decimal, Double, Guid, Int32 and Int64 keep their own
   * type, and any other type throws ODataException.
   */
  private String formatPropertyXML(ODataProperty col, String tabs) throws RSBException {
	String output = "";
    if (col.dataType.equals("Edm.String") || col.dataType.equals("")){
        // Values are already stored as a String.
        output = tabs + "<d:" + col.name + ">" + FormatterContext.encodeXml(col.value) + "</d:" + col.name + ">\r\n";
      } else if (col.value.equals("")){
        // Null Types.
        output = tabs + "<d:" + col.name + " m:null=\"true\"/>\r\n";
      } else if (col.dataType.equals("Edm.Boolean")){
        // Boolean Values.
        output = tabs + "<d:" + col.name + " m:type=\"Edm.Boolean\">" + FormatterContext.encodeXml(col.value.toLowerCase()) + "</d:" + col.name + ">\r\n";
      } else if (col.dataType.equals("Edm.DateTime") || col.dataType.equals("Edm.DateTimeOffset")){
        // Date Values.
        output = tabs + "<d:" + col.name + " m:type=\"Edm.DateTime\">" + FormatterContext.encodeXml(normalizeDateTime(col.value)) + "</d:" + col.name + ">\r\n";
      } else if (col.dataType.equals("Edm.Decimal") || col.dataType.equals("Edm.Double") || col.dataType.equals("Edm.Guid") || col.dataType.equals("Edm.Int32") || col.dataType.equals("Edm.Int64")){
        // Values are already stored as a String.
        output = tabs + "<d:" + col.name + " m:type=\"" + col.dataType + "\">" + FormatterContext.encodeXml(col.value) + "</d:" + col.name + ">\r\n";
      } else {
        throw new ODataException("The type " + col.dataType +" is not a recognized type. Please choose from the available types listed on http://msdn.microsoft.com/en-us/library/gg309461.aspx");
      }

    return output;
  }

  /**
   * Uses the same date pattern as the pre-4 datetime literals in getUrlFormattedValue.
   */
  protected String normalizeDateTime(String dateTime) throws RSBException {
    return FormatterContext.formatDate(dateTime, "", "yyyy-MM-dd'T'HH:mm:sszzz");
  }
}
