/*
 * Implements the add operation. exec builds an OData client from the request context, applies the
 * shared connection settings through Core.setupHttp, and asks the client to insert an entity. info
 * returns the XML descriptor listing the operation's inputs and outputs. Those inputs include
 * numbered triples of property name, value and type.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class Add extends Core implements RSBOperation{	
	
	@Override
	public void exec(RSBContext context) throws RSBException {
		
  		// A new client is built on every call and stored in the inherited field that setupHttp
  		// reads, so this assignment must come first.
  		client = new ODataClient(context);
		
		setupHttp(context);	
		
		// insert is given no arguments, so the entity name, entity set and property inputs can
		// reach it only through the context passed to the constructor.
		client.insert();			
	}

	/**
	 * Builds the descriptor in a fixed order: opening element, shared namespace, the required url,
	 * shared connection inputs, this operation's own inputs, common snippets, then outputs. The
	 * numbered inputs pair by index, so propertyname1, propertyvalue1 and propertytype1 together
	 * describe one property.
	 */
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Adds a given entity.'>");
		info.append(namespaceInfo);
		info.append("<input name='url'            desc='Url to the Odata services file.' required='true' source='odata_url' />");
		info.append(connectionInputs);
		info.append("<input name='entityname'          desc='The name of the entity being used.' required='true' />");
		info.append("<input name='schemanamespace'     desc='The namespace of the schema being used.' required='true' />");
		info.append("<input name='entityset'      desc='The entity set to use.' required='true' />");
		info.append("<input name='propertyname#'  desc='The name of a property to insert.' />");
		info.append("<input name='propertyvalue#' desc='The value of the property to insert. Use the index# to match the name and data.' />");
		info.append("<input name='propertytype#'  desc='The type of property you are inserting. For example, Edm.String.' />");
		info.append(InfoSnippets.Stability);
		info.append(InfoSnippets.Writable);
		info.append(InfoSnippets.Verbose);
		info.append(InfoSnippets.Search);
		info.append("");
		info.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
		info.append("<output name='id'            desc='Id of the new entity.' />");
		info.append("</rsb:info>");
		return info.toString();
	}

}
