/*
 * Reads an OData metadata (EDMX) document as a stream of XML events and turns it into output rows
 * on the context: one row per matching entity set or singleton, then one row per function import.
 * readMetadata sets this object as the parser's handler and parses. onStartElement and
 * onEndElement then fill lists of entity types, complex and enum types, associations, entity sets
 * and function imports, tracking the current element path and the index of the latest entity and
 * complex type. Exceptions in the callbacks are held in a field and rethrown once parsing ends.
 * With full parsing, properties whose complex type was declared later are resolved after the
 * parse; then sets, properties and function imports are sorted by name and emitted. Parse state
 * lives in fields that are set only at construction, so a second readMetadata call on one instance
 * adds to the lists of the first.
 */
package ValdaLia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;

public class EdmxMetadataReader extends ODataClient implements XmlEventHandler
{
	/**
	 * XML event parser driving the handler methods below; onStartElement reads each reported
	 * element's attributes through it.
	 */
	XmlDocument reader = new XmlDocument();
	/**
	 * Index in entityTypes of the EntityType being parsed; starts at -1 and goes up by one per
	 * EntityType element, so it stays equal to entityTypes.size() - 1.
	 */
	private int entityTypeIndex = -1;
    /**
     * Index in complexTypes of the latest ComplexType or EnumType; both kinds share this counter
     * and one list, so one index space covers both.
     */
    private int complexTypeIndex = -1;
    /**
     * Namespace of the most recent Schema element, used to build the "Namespace.Name" keys of the
     * lookup tables and the qualified key names.
     */
    private String namespace = "";
    /**
     * Slash-joined path of open element names with prefixes stripped, e.g.
     * "/Edmx/DataServices/Schema/EntityType"; start events append a segment and end events remove
     * it.
     */
    private String elementPath = "";
    /**
     * Case-insensitive filter on entity set names from the "entityset" input; left empty, every
     * set is reported.
     */
    private String entitySetName = "";
    private boolean fullParse;
    /**
     * Maps "Namespace.Name" of each entity type to its Integer index in entityTypes.
     */
    private Hashtable entityTypeIndexByName = new Hashtable();
    /**
     * Maps an EntitySet's EntityType attribute to the set name; filled only for versions below
     * 4.0, where association ends name a type rather than a set.
     */
    private Hashtable entitySetTypeMap = new Hashtable();
    /**
     * Maps "Namespace.Name" to an Integer index in complexTypes, for complex and enum types alike.
     */
    private Hashtable complexTypeIndexByName = new Hashtable();
    /**
     * Maps "Namespace.Name" of each Association to its AssociationInfo, matched against a
     * navigation property's Relationship.
     */
    private Hashtable associationByName = new Hashtable();
    /**
     * Entity properties whose non-Edm type was not yet known when the Property element was read;
     * resolved after the parse.
     */
    private Vector pendingProperties = new Vector();
    private Vector entityTypes = new Vector();
    private Vector complexTypes = new Vector();
    private Vector associations = new Vector();
    private Vector entitySets = new Vector();
    private Vector functionImports = new Vector();
    /**
     * First exception raised inside a callback; once set, the handlers do nothing further.
     */
    private Exception error = null;
	/**
	 * Supplies the "entityset" and "useprimarykeys" inputs and receives every output column and
	 * pushed row.
	 */
	RSBContext context2;
	
	public EdmxMetadataReader(RSBContext context) throws RSBException	{
		context2 = context;
	}


	public void readMetadata(String schemaDoc, boolean fullParse1) throws RSBException
    {
        // Stored in a field because onStartElement consults it to decide whether properties, types
        // and keys are collected.
        fullParse = fullParse1;
        reader.setHandler(this);
        reader.setValidate(false);
        reader.setBuildDom(false);
        // A non-empty "entityset" input narrows the report to that set; otherwise the filter stays
        // at its initial empty value.
        if (!FormatterContext.isNullOrEmpty(context2.getInput("entityset")))
            entitySetName = context2.getInput("entityset");
        // Parsing calls back into onStartElement and onEndElement; any exception they hit is
        // parked in error rather than thrown, so it is checked right after.
        reader.parse(schemaDoc);

        // Handle any errors.
        if (error != null)
            if (error instanceof RSBException)
                throw (RSBException)error;
            else
                throw new RSBException("xml", FormatterContext.getErrorMessage(error));

        // Only full parsing records properties, so only then can pending entries exist.
        if (fullParse)
        {
            // Process the pending properties.
            for (int m=0; m < pendingProperties.size(); m++)
            {
                PendingProperty pp = (PendingProperty)pendingProperties.get(m);
                // The recorded propertyIndex stays valid because properties are only ever
                // appended, both during the parse and by copyComplexProperties here.
                PropertyInfo parentProperty = (PropertyInfo)(((EntityTypeInfo) entityTypes.get(pp.entityTypeIndex)).properties.get(pp.propertyIndex));
                // A type declared neither as complex nor as enum keeps its name. An enum type is
                // tagged as a string; a complex type's flattened members are appended after the
                // entity's own properties.
                if (!complexTypeIndexByName.containsKey(pp.typeName))
                    continue;
                if (complexTypes.get(((Integer)complexTypeIndexByName.get(pp.typeName)).intValue()) instanceof EnumTypeInfo)
                    parentProperty.type = parentProperty.type + ".Edm.String";
                else
                copyComplexProperties(((Integer)complexTypeIndexByName.get(pp.typeName)).intValue(), 
                    parentProperty, pp.entityTypeIndex);
            }
        }

        // Report back the entity sets.
        entitySets = sortEntitySets(entitySets);

        // Defaults to false. When true, key properties are emitted first, in key order, and
        // removed from the type's list so the loop after does not repeat them.
        boolean usePrimaryKeys = FormatterContext.toBoolean(context2.getInput("useprimarykeys"), false);
        for (int i=0; i < entitySets.size(); i++)
        {
            EntitySetInfo es = (EntitySetInfo) entitySets.get(i);
            // Matches every set when the filter is empty; otherwise the set name must equal the
            // filter ignoring case.
            if (entitySetName.equals("") || (!FormatterContext.isNullOrEmpty(entitySetName) && entitySetName.equalsIgnoreCase(es.name)))
            {
                // Get the corresponding entity type.
                EntityTypeInfo entityType = (EntityTypeInfo) entityTypes.elementAt((Integer) entityTypeIndexByName.get(es.entityType));
                // The set's EntityType attribute must match a "Namespace.Name" key exactly. The
                // sorted list replaces the type's own list, so the removals below change the
                // stored type as well.
                entityType.properties = sortProperties(entityType.properties);

                context2.setOutput("entityname", entityType.name);
                context2.setOutput("entityset", es.name);
                context2.setOutput("schemanamespace", entityType.namespace);

                // Keys are stored namespace-qualified, e.g. "NS.Id", which is why the match below
                // qualifies the property name before comparing.
                for (int j=0; j < entityType.keys.size(); j++)
                {
                    String name = (String)entityType.keys.get(j);
                    context2.setOutput("key#", name);
                    if (usePrimaryKeys)
                    {
                        // Report back the primary keys.
                        for (int m=0; m < entityType.properties.size(); m++)
                        {
                            PropertyInfo op = (PropertyInfo)entityType.properties.get(m);
                            // E.g. key "NS.Id" matches property "Id" of a type in namespace "NS";
                            // a flattened member such as "Address.City" can match only if a key
                            // names it that way.
                            if (name.equals(entityType.namespace + "." + op.name))
                            {
                                // Map the entity type properties to output columns.
                                context2.setOutput("property_name#", op.name);
                                context2.setOutput("property_nullable#", op.nullable);
                                context2.setOutput("property_type#", op.type);
                                context2.setOutput("property_maxlength#", op.maxLength);
                                context2.setOutput("property_unicode#", op.unicode);
                                context2.setOutput("property_required#", op.required);
                                context2.setOutput("property_iskey#", "true");
                                context2.setOutput("property_iscollection#", "" + op.isCollection);
                                outputEnumValues(op.type);

                                // Remove the property from the collection.
                                entityType.properties.removeElementAt(m);

                                break;
                            }
                        }
                    }
                }

                // Add the remaining properties for this entity type.
                for (int j=0; j < entityType.properties.size(); j++)
                {
                    PropertyInfo op = (PropertyInfo)entityType.properties.get(j);

                    // Map the entity type properties to output columns.
                    context2.setOutput("property_name#", op.name);
                    context2.setOutput("property_nullable#", op.nullable);
                    context2.setOutput("property_type#", op.type);
                    context2.setOutput("property_maxlength#", op.maxLength);
                    context2.setOutput("property_unicode#", op.unicode);
                    context2.setOutput("property_required#", op.required);
                    // With useprimarykeys on, key properties are already gone, so this prints
                    // false; with it off, key properties appear here with true.
                    context2.setOutput("property_iskey#", "" + 
                        entityType.keys.contains(entityType.namespace + "." + op.name));
                    context2.setOutput("property_iscollection#", "" + op.isCollection);

                    outputEnumValues(op.type);
                }

                // Report back the navigation properties.
                for (int j=0; j < entityType.navigationProperties.size(); j++)
                {
                    NavigationPropertyInfo np = (NavigationPropertyInfo)entityType.navigationProperties.get(j);
                    // Relationship is namespace-qualified, matching the "Namespace.Name" keys
                    // built when Association elements were read.
                    AssociationInfo assoc =
                        (AssociationInfo)associationByName.get(np.relationship);

                    // Before 4.0 the target comes from the association end whose Role equals
                    // ToRole. If Relationship is empty or unknown, neither the entity set nor the
                    // collection column is written for this property.
                    if (version < 4.0 && !FormatterContext.isNullOrEmpty(np.relationship) && assoc != null)
                    {
                        String targetCardinality = "";
                        String targetType = "";
                        for (int m=0; m < assoc.ends.size(); m++)
                        {
                            AssociationEndInfo end = (AssociationEndInfo)assoc.ends.elementAt(m);
                            if (end.role.equals(np.toRole))
                            {
                                targetType = end.type;
                                targetCardinality = end.multiplicity;
                                break;
                            }
                        }
                        // If no end matched, targetType is "" and the lookup yields null.
                        String entitySet = (String) entitySetTypeMap.get(targetType);
                        context2.setOutput("navigationproperty_entityset#", entitySet);

                        // Multiplicity "0..1" or "1" means a single target; "*" or any other value
                        // is reported as a collection.
                        if (targetCardinality.equals("0..1") || targetCardinality.equals("1"))
                        {
                            context2.setOutput("navigationproperty_iscollection#", "false");
                        }
                        else
                        {
                            context2.setOutput("navigationproperty_iscollection#", "true");
                        }
                    }
                    else if (version >= 4.0)
                    {
                        //v4.0 support
                        String cardString = np.type;
                        // E.g. "Collection(NS.Order)": substring(11) drops "Collection(" to give
                        // "NS.Order)", and the next line trims the closing parenthesis.
                        if (cardString.startsWith("Collection("))
                        {
                            context2.setOutput("navigationproperty_iscollection#", "true");
                            cardString = cardString.substring(11);
                            cardString = cardString.substring(0, cardString.length() - 1);
                        }
                        else
                        {
                            context2.setOutput("navigationproperty_iscollection#", "false");
                        }
                        // Target comes from the NavigationPropertyBinding under this set whose
                        // Path equals the property name; null when there is none.
                        context2.setOutput("navigationproperty_entityset#", 
                            (String) es.navigationBindings.get(np.name));
                    }

                    // Map the entity type navigation properties to output columns.
                    context2.setOutput("navigationproperty_name#", np.name);
                    context2.setOutput("navigationproperty_torole#", np.toRole);
                    context2.setOutput("navigationproperty_fromrole#", np.fromRole);
                    context2.setOutput("navigationproperty_relationship#", np.relationship);
                    context2.setOutput("navigationproperty_type#", np.type);
                    context2.setOutput("navigationproperty_nullable#", np.nullable);
                    context2.setOutput("navigationproperty_partner#", np.partner);
                    context2.setOutput("navigationproperty_containstarget#", "" + np.containsTarget);
                }

                // version is 4.0 only when the Edmx element declared Version "4.0".
                context2.setOutput("odataversion", "" + version);

                // Write the row back to the data table.
                context2.pushItem();
            }
        }

        // Now the function imports.
        functionImports = sortFunctionImports(functionImports);
        // Emitted whatever the entityset filter is, one row per function import, after all entity
        // set rows.
        for (int k=0; k < functionImports.size(); k++)
        {
            FunctionImportInfo fi = (FunctionImportInfo)functionImports.get(k);
            context2.setOutput("functionimport_name", fi.name);
            context2.setOutput("functionimport_entityset", fi.entitySet);
            context2.setOutput("functionimport_entitysetpath", fi.entitySetPath);

            context2.setOutput("functionimport_httpmethod", fi.httpMethod);
            context2.setOutput("functionimport_returntype", fi.returnType);
            context2.setOutput("functionimport_isbindable", "" + fi.isBindable);
            context2.setOutput("functionimport_iscomposable", "" + fi.isComposable);
            context2.setOutput("functionimport_issideeffecting", "" + fi.isSideEffecting);

            for (int m=0; m < fi.parameters.size(); m++)
            {
                FunctionParameterInfo fp = (FunctionParameterInfo)fi.parameters.get(m);
                // Each parameter passes its position m as the extra argument, so all parameters
                // share the function import's row.
                context2.setOutput("functionimport_param_mode", fp.mode, m);
                context2.setOutput("functionimport_param_name", fp.name, m);
                context2.setOutput("functionimport_param_maxlength", "" + fp.maxLength, m);
                context2.setOutput("functionimport_param_nullable", "" + fp.nullable, m);
                context2.setOutput("functionimport_param_precision", "" + fp.precision, m);
                context2.setOutput("functionimport_param_scale", "" + fp.scale, m);
                context2.setOutput("functionimport_param_srid", "" + fp.srid, m);
            }

            // Write the row back to the data table.
            context2.pushItem();
        }
    }
	
    // Map properties to enumeration values.
    private void outputEnumValues(String type)
        throws RSBException
    {
        // Defaults written for any type that is not a known enum: not multiselect, empty values
        // and members.
        boolean isFlags = false;
        String values = "";
        String members = "";

        // Strips the tag added for enum properties, e.g. "NS.Color.Edm.String" becomes "NS.Color".
        // A flattened member type such as "NS.Addr.Edm.String" becomes "NS.Addr", a complex type,
        // so it gets the defaults.
        if (type.indexOf(".Edm.") > 0)
            type = type.substring(0, type.indexOf(".Edm."));

        // Look up the enum type.
        if (complexTypeIndexByName.containsKey(type))
        {
            int index = ((Integer) complexTypeIndexByName.get(type)).intValue();
            if (complexTypes.get(index) instanceof EnumTypeInfo)
            {
                EnumTypeInfo enumType = (EnumTypeInfo)complexTypes.get(index);
						
				// Order follows Hashtable enumeration, not declaration order.
				Enumeration keys = enumType.members.keys();
				while (keys.hasMoreElements()) 
                {
                    // members and values are parallel comma lists, e.g. Red=0 and Green=1 give
                    // "Red,Green" and "0,1", possibly in the other order.
                    if (members.length() > 0)
                    {
                        members = members + (",");
                        values = values + (",");
                    }
                    String key = (String) keys.nextElement();
                    members = members + (key);
                    values = values + (enumType.members.get(key));
                }

                isFlags = enumType.isFlags;
            }
        }

        // Output the multiselect, members, and value column.
        context2.setOutput("property_multiselect#", "" + isFlags);
        context2.setOutput("property_values#", values);
        context2.setOutput("property_members#", members);
    }

    /**
     * Insertion sort into a new Vector by String.compareTo, so case-sensitive with uppercase
     * before lowercase. Each set goes before the first strictly greater name, so equal names keep
     * their input order; cost grows with the square of the count.
     */
    private Vector sortEntitySets(Vector entitySets)
    {
        Vector orderedEntitySets = new Vector();
        // Sort the entity set alphabetically.
        for (int i=0; i < entitySets.size(); i++)
        {
            boolean inserted = false;
            EntitySetInfo es = (EntitySetInfo)entitySets.elementAt(i);

            // Find the correct spot to place in the vector.
            for (int j=0; j < orderedEntitySets.size(); j++)
            {
                if (es.name.compareTo(((EntitySetInfo) orderedEntitySets.elementAt(j)).name) < 0)
                {
                    orderedEntitySets.insertElementAt(es, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted)
                orderedEntitySets.add(es);
        }

        return orderedEntitySets;
    }

    /**
     * Same stable, case-sensitive insertion sort, keyed on the function import name.
     */
    private Vector sortFunctionImports(Vector functionImports)
    {
        Vector orderedFunctionImports = new Vector();
        for (int i=0; i < functionImports.size(); i++)
        {
            boolean inserted = false;
            FunctionImportInfo fi = (FunctionImportInfo)functionImports.elementAt(i);

            for (int j=0; j < orderedFunctionImports.size(); j++)
            {
                if (fi.name.compareTo(((FunctionImportInfo) orderedFunctionImports.elementAt(j)).name) < 0)
                {
                    orderedFunctionImports.insertElementAt(fi, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted)
                orderedFunctionImports.add(fi);
        }

        return orderedFunctionImports;
    }

    /**
     * Same stable, case-sensitive insertion sort on property name; flattened names like
     * "Address.City" sort by the whole dotted string.
     */
    private Vector sortProperties(Vector properties)
    {
        Vector orderedProperties = new Vector();
        for (int i=0; i < properties.size(); i++)
        {
            boolean inserted = false;
            PropertyInfo op = (PropertyInfo)properties.elementAt(i);

            for (int j=0; j < orderedProperties.size(); j++)
            {
                if (op.name.compareTo(((PropertyInfo) orderedProperties.elementAt(j)).name) < 0)
                {
                    orderedProperties.insertElementAt(op, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted)
                orderedProperties.add(op);
        }

        return orderedProperties;
    }

    // Strips a namespace prefix ("prefix:name") from an element name.
    private String stripPrefix(String encodedValue)
    {
        // Splits at the first colon only, e.g. "edmx:Edmx" becomes "Edmx".
        if (encodedValue.indexOf(":") != -1)
            return encodedValue.substring(encodedValue.indexOf(":") + 1);
        else
            return encodedValue;
    }

    // Event handlers
    public void onCharacters(String value) {}
    public void onBinary(byte[] value) {}
    public void onAttributes(String elementName, String[] attributes) {}
    public void onEntityRef(String name) {}
    public void onNotation(String name, String sysID) {}
    public void onComment(String comment) {}
    public void onDoctype(String comment) {}
    public void onProcessingInstruction(int target, String data) {}

    public void onStartPrefixMapping(String prefix, String uri)
    {}

    public void onEndPrefixMapping(String prefix)
    {}

    public void onStartElement(String nsURI, String localName, String eName, boolean isEmptyFilter)
    {
        try
        {
            // After an error, start and end events are both ignored, so elementPath stops
            // changing.
            if (error == null)
            {
                elementPath = elementPath + ("/" + stripPrefix(eName));
                // Lowercased so the root matches whatever its case after the prefix is removed.
                // Only the exact value "4.0" changes version; otherwise it keeps its initial
                // value.
                if (elementPath.toLowerCase().equals("/edmx"))
                {
                    String ver = reader.getAttribute("Version");
                    if (!FormatterContext.isNullOrEmpty(ver) && ver.equals("4.0"))
                        version = 4.0;
                }

                // The element checks below compare eName as given, prefix included, while
                // elementPath uses stripped names.
                if (eName.equals("Schema"))
                {
                    namespace = reader.getAttribute("Namespace");
                }
                else if (eName.equals("EntityType"))
                {
                    // Incremented before the add so the index equals the new element's position.
                    entityTypeIndex = entityTypeIndex + 1;
                    EntityTypeInfo entityType = new EntityTypeInfo();
                    entityType.name = (reader.getAttribute("Name"));
                    entityType.namespace = (namespace);
                    entityTypes.add(entityType);
                    entityTypeIndexByName.put(namespace + "." + entityType.name, entityTypeIndex);
                }
                else if (eName.equals("EntitySet"))
                {
                    // Version 4.0 has no associations to resolve, so this map is built only for
                    // earlier versions.
                    if (version < 4.0)
                        entitySetTypeMap.put(reader.getAttribute("EntityType"), 
                            reader.getAttribute("Name"));
                    EntitySetInfo entitySet = new EntitySetInfo();
                    entitySet.entityType = (reader.getAttribute("EntityType"));
                    entitySet.name = (reader.getAttribute("Name"));
                    entitySets.add(entitySet);
                }
                else if (eName.equals("Singleton"))
                {
                    // A singleton is stored as an entity set flagged isSingleton; its type comes
                    // from the Type attribute instead of EntityType.
                    EntitySetInfo entitySet = new EntitySetInfo();
                    entitySet.entityType = (reader.getAttribute("Type"));
                    entitySet.name = (reader.getAttribute("Name"));
                    entitySet.isSingleton = true;
                    entitySets.add(entitySet);
                }
                else if (eName.equals("NavigationPropertyBinding"))
                {
                    // Add the binding to the last entity set.
                    ((EntitySetInfo)entitySets.elementAt(entitySets.size() - 1)).navigationBindings.put(reader.getAttribute("Path"), reader.getAttribute("Target"));
                }
                else if (eName.equals("FunctionImport"))
                {
                    FunctionImportInfo functionImport = new FunctionImportInfo();
                    functionImport.name = reader.getAttribute("Name");
                    functionImport.returnType = reader.getAttribute("ReturnType");
                    functionImport.entitySet = reader.getAttribute("EntitySet");
                    functionImport.entitySetPath = reader.getAttribute("EntitySetPath");

                    // Each flag is overwritten only when the attribute is present and non-empty,
                    // leaving FunctionImportInfo's own default otherwise.
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("IsBindable")))
                        functionImport.isBindable = FormatterContext.toBoolean(reader.getAttribute("IsBindable"), functionImport.isBindable);
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("IsComposable")))
                        functionImport.isComposable = FormatterContext.toBoolean(reader.getAttribute("IsComposable"), functionImport.isComposable);
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("IsSideEffecting")))
                        functionImport.isSideEffecting = FormatterContext.toBoolean(reader.getAttribute("IsSideEffecting"), functionImport.isSideEffecting);

                    functionImport.httpMethod = (reader.getAttribute("HttpMethod"));
                    functionImports.add(functionImport);
                }
                else if (eName.equals("ReturnType") && elementPath.endsWith("FunctionImport/ReturnType"))
                {
                    // A ReturnType nested in a FunctionImport replaces the return type and entity
                    // set values read from the latest function import's attributes.
                    ReturnTypeInfo fp = new ReturnTypeInfo();
                    fp.entitySet = reader.getAttribute("EntitySet");
                    fp.entitySetPath = reader.getAttribute("EntitySetPath");
                    fp.type = reader.getAttribute("Type");
                    // this is the function import return type.
                    FunctionImportInfo functionImport = (FunctionImportInfo)functionImports.lastElement();
                    functionImport.returnType = fp.type;
                    functionImport.entitySet = fp.entitySet;
                    functionImport.entitySetPath = fp.entitySetPath;
                }
                else if (eName.equals("Parameter") && elementPath.endsWith("FunctionImport/Parameter"))
                {
                    // this is a function parameters
                    FunctionParameterInfo fp = new FunctionParameterInfo();
                    // Numeric and boolean facets are converted only when present; the parameter is
                    // added to the latest function import.
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("MaxLength")))
                        fp.maxLength = FormatterContext.toInt(reader.getAttribute("MaxLength"));
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("Nullable")))
                        fp.nullable = FormatterContext.toBoolean(reader.getAttribute("Nullable"), fp.nullable);
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("Precision")))
                        fp.precision = FormatterContext.toInt(reader.getAttribute("Precision"));
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("Scale")))
                        fp.scale = FormatterContext.toInt(reader.getAttribute("Scale"));
                    if (!FormatterContext.isNullOrEmpty(reader.getAttribute("SRID")))
                        fp.srid = FormatterContext.toInt(reader.getAttribute("SRID"));

                    fp.mode = reader.getAttribute("Mode");
                    fp.name = reader.getAttribute("Name");
                    ((FunctionImportInfo)functionImports.lastElement()).parameters.add(fp);
                }
                else if (eName.equals("Association"))
                {
                    // an association defines a navigation relationship.
                    AssociationInfo assoc = new AssociationInfo();
                    assoc.name = reader.getAttribute("Name");
                    associations.add(assoc);
                    associationByName.put(namespace + "." + assoc.name, assoc);
                }
                else if (eName.equals("End"))
                {
                    // Any End element, wherever it is nested, goes to the latest Association once
                    // one exists; before that it is dropped.
                    if (associations.size() > 0)
                    {
                        // there is an association ending.
                        AssociationEndInfo end = new AssociationEndInfo();
                        end.multiplicity = reader.getAttribute("Multiplicity");
                        end.role = reader.getAttribute("Role");
                        end.type = reader.getAttribute("Type");
                        ((AssociationInfo)associations.lastElement()).ends.add(end);
                    }
                }
                else if (fullParse)
                {
                    // The exact path limits this to Key/PropertyRef inside an EntityType directly
                    // under Schema.
                    if (eName.equals("PropertyRef") && 
                        elementPath.toLowerCase().equals("/edmx/dataservices/schema/entitytype/key/propertyref"))
                    {
                        // Record a key property of the current entity type.
                        ((EntityTypeInfo)entityTypes.get(entityTypeIndex)).keys.add(namespace + "." + reader.getAttribute("Name"));
                    }
                    else if (eName.equals("Property") && 
                        elementPath.toLowerCase().equals("/edmx/dataservices/schema/entitytype/property"))
                    {
                        PropertyInfo property = new PropertyInfo();
                        property.name = (reader.getAttribute("Name"));
                        property.type = (reader.getAttribute("Type"));
                        property.nullable = (reader.getAttribute("Nullable"));
                        property.unicode = (reader.getAttribute("Unicode"));
                        property.maxLength = (reader.getAttribute("MaxLength"));

                        // A property counts as required only if its PropertyRef was recorded
                        // before this Property element.
                        if (((EntityTypeInfo)entityTypes.get(entityTypeIndex)).keys.contains(namespace + "." +
                            property.name))
                            property.required = ("true");
                        else
                            property.required = ("false");

                        ((EntityTypeInfo)entityTypes.get(entityTypeIndex)).properties.add(property);

                        String newType = property.type;
                        // 11 is the length of "Collection(", so "Collection(NS.Addr)" becomes
                        // "NS.Addr" and the property is marked as a collection.
                        if (property.type.indexOf("Collection(") == 0)
                        {
                            newType = newType.substring(11, newType.length() - 1);
                            property.type = (newType); 
                            property.isCollection = (true);
                        }

                        // If it's a complex type, add it to the pending types list,
                        // or add its properties if we have it.
                        if (!property.type.startsWith("Edm."))
                        {
                            String ns = newType.substring(0, property.type.lastIndexOf("."));
                            String compTypeName = newType.substring(property.name.lastIndexOf(".") + 1);

                            // Looked up by the full qualified name as written in the Type
                            // attribute.
                            if (complexTypeIndexByName.containsKey(property.type))
                            {
                                int i = ((Integer) complexTypeIndexByName.get(property.type)).intValue();
                                if (complexTypes.get(i) instanceof EnumTypeInfo)
                                {
                                    // It's an enum type.
                                    // Tag read back by outputEnumValues, e.g. "NS.Color" becomes
                                    // "NS.Color.Edm.String".
                                    property.type = (property.type + ".Edm.String");
                                }
                                else
                                {
                                    // Copy it into this entity.
                                    copyComplexProperties(i, property, entityTypeIndex);
                                }
                            }
                            else
                            {
                                // Add it to the pending list.
                                PendingProperty entry = new PendingProperty();
                                // Points at the property just added, i.e. the last one of the
                                // current entity type.
                                entry.entityTypeIndex = entityTypeIndex;
                                entry.propertyIndex = (((EntityTypeInfo)entityTypes.get(entityTypeIndex)).properties.size() - 1);
                                entry.typeName = property.type;
                                pendingProperties.add(entry);
                            }
                        }
                    }
                    else if (eName.equals("NavigationProperty"))
                    {
                        // Add the property to the current entity type.
                        NavigationPropertyInfo property = new NavigationPropertyInfo();
                        property.name = reader.getAttribute("Name");

                        // Version 4.0 navigation uses Type, Partner and ContainsTarget; earlier
                        // versions use roles and Relationship. All attach to the current entity
                        // type.
                        if (version >= 4.0)
                        {
                            if (!FormatterContext.isNullOrEmpty( reader.getAttribute("ContainsTarget")))
                                property.containsTarget = FormatterContext.toBoolean(reader.getAttribute("ContainsTarget"), false);
                            property.partner = reader.getAttribute("Partner");
                            property.type = reader.getAttribute("Type");
                            property.nullable = reader.getAttribute("Nullable");
                        }
                        else
                        {
                            property.toRole = reader.getAttribute("ToRole");
                            property.fromRole = reader.getAttribute("FromRole");
                            property.relationship = reader.getAttribute("Relationship");
                        }

                        ((EntityTypeInfo)entityTypes.get(entityTypeIndex)).navigationProperties.add(property);
                    }
                    else if (eName.equals("ComplexType"))
                    {
                        // Shares the counter with EnumType so both index into complexTypes.
                        complexTypeIndex = complexTypeIndex + 1;
                        ComplexTypeInfo cp = new ComplexTypeInfo();
                        cp.name = reader.getAttribute("Name");
                        cp.baseType = reader.getAttribute("BaseType");
                        cp.namespace = namespace;
                        complexTypes.add(cp);

                        complexTypeIndexByName.put(cp.namespace + "." + cp.name, complexTypeIndex);
                    }
                    else if (eName.equals("EnumType"))
                    {
                        complexTypeIndex = complexTypeIndex + 1;
                        EnumTypeInfo cp = new EnumTypeInfo();
                        cp.name = reader.getAttribute("Name");
                        if (!FormatterContext.isNullOrEmpty(reader.getAttribute("IsFlags")))
                            cp.isFlags = FormatterContext.toBoolean(reader.getAttribute("IsFlags"), false);
                        if (!FormatterContext.isNullOrEmpty(reader.getAttribute("UnderlyingType")))
                            cp.underlyingType = reader.getAttribute("UnderlyingType");
                        cp.namespace = namespace;
                        complexTypes.add(cp);

                        complexTypeIndexByName.put(cp.namespace + "." + cp.name, complexTypeIndex);
                    }
                    else if (eName.equals("Property") && 
                        elementPath.toLowerCase().equals("/edmx/dataservices/schema/complextype/property"))
                    {
                        // Add the property to our complex type
                        PropertyInfo property = new PropertyInfo();
                        // Added to the latest ComplexType; unlike entity properties, the type is
                        // kept as written, so Collection(...) wrappers stay and no enum tagging or
                        // flattening happens.
                        property.name = (reader.getAttribute("Name"));
                        property.type = (reader.getAttribute("Type"));
                        property.nullable = (reader.getAttribute("Nullable"));
                        property.unicode = (reader.getAttribute("Unicode"));
                        property.maxLength = (reader.getAttribute("MaxLength"));
                        property.required = "false"; // a complex type cannot have a key
                        ((ComplexTypeInfo)complexTypes.get(complexTypeIndex)).properties.add(property);
                    }
                    else if (eName.equals("Member") && 
                        elementPath.toLowerCase().equals("/edmx/dataservices/schema/enumtype/member"))
                    {
                        ((EnumTypeInfo)complexTypes.get(complexTypeIndex)).members.put( reader.getAttribute("Name"), 
                            reader.getAttribute("Value"));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Hold on to the error until parsing is done.
            error = ex;
        }
    }

    public void onEndElement(String nsURI, String localName, String eName, boolean isEmptyFilter)
    {
        try
        {
            // Drops the last segment, e.g. "/Edmx/DataServices" back to "/Edmx", undoing the
            // append in onStartElement.
            if (error == null)
                elementPath = elementPath.substring(0, elementPath.lastIndexOf("/"));
        }
        catch (Exception ex)
        {
            // Hold on to the error until parsing is done.
            error = ex;
        }
    }

    /**
     * Flattens a complex type into the entity by appending one property per member. E.g. parent
     * "Address" of type "NS.Addr" with member "City" of type "Edm.String" yields "Address.City"
     * with type "NS.Addr.Edm.String". The parent property itself stays in the list, and members
     * with complex types are not expanded further.
     */
    private void copyComplexProperties(int complexTypeIndex1, PropertyInfo parentProperty,
        int entityTypeIndex1)
    {
        ComplexTypeInfo cp = 
            (ComplexTypeInfo)complexTypes.get(complexTypeIndex1);

        // First add all of the complex properties to the entity.
        for (int i=0; i < cp.properties.size(); i++)
        {
            PropertyInfo prop = (PropertyInfo)cp.properties.get(i);
            PropertyInfo property = new PropertyInfo();
            // Nullable, unicode, max length and required are copied from the member, so flattened
            // members are never keys.
            property.name = (parentProperty.name + "." + prop.name);
            property.type = (parentProperty.type + "." + prop.type);
            property.maxLength = (prop.maxLength);
            property.nullable = (prop.nullable);
            property.unicode = (prop.unicode);
            property.required = (prop.required);

            ((EntityTypeInfo)entityTypes.get(entityTypeIndex1)).properties.add(property);
        }

        // Now add the properties of the base type if any.
        if (!FormatterContext.isNullOrEmpty(cp.baseType) && complexTypeIndexByName.containsKey(cp.baseType))
            copyComplexProperties(((Integer)complexTypeIndexByName.get(cp.baseType)).intValue(), parentProperty,
                entityTypeIndex1);
    }

}
