/*
 * Updates an existing entity. exec builds a client, applies the shared connection settings and
 * calls update. info lists the required entity name, schema namespace and id, optional etag
 * handling, and numbered property triples. The index ties each property name to its value and
 * type, for example propertyname2, propertyvalue2 and propertytype2.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class UpdateRow extends Core implements RSBOperation{		

	@Override
	public void exec(RSBContext context) throws RSBException {
  		client = new ODataClient(context);

		setupHttp(context);			
		
		// update receives no arguments, so the id, etag and property inputs reach it only through
		// the context. It must follow setupHttp so the connection settings are applied first.
		client.update();			
	}

	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Updates a given entity.'>");
		info.append(namespaceInfo);		
		info.append(connectionInputs);
		info.append("<input name='entityname'          desc='The name of the entity being used.' required='true' />");
		info.append("<input name='schemanamespace'     desc='The namespace of the schema being used.' required='true' />");
		info.append("<input name='id'             desc='Id or guid of the item that is being updated.' required='true' />");
		info.append("<input name='etag'           desc='Etag for the update, if needed by the server.' />");
		// Accepts true, t or 1 and false, f or 0, as its description states.
		info.append("<input name='useetags'       desc='Whether or not to use etags. Use true, t, 1, or false, f, 0.' />");		
		info.append("<input name='propertyname#'  desc='The name of a property to insert.' />");
		info.append("<input name='propertyvalue#' desc='The value of the property to insert. Use the index# to match the name and data.' />");
		info.append("<input name='propertytype#'  desc='The type of property you are inserting. For example, Edm.String.' />");
		info.append(InfoSnippets.Stability);
		info.append(InfoSnippets.Writable);
		info.append(InfoSnippets.Verbose);		
		info.append(InfoSnippets.Search);		
		info.append("");
		info.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
		info.append("<output name='id'            desc='Id of the entity.' />");
		info.append("</rsb:info>");
		return info.toString();
	}	
	
}
