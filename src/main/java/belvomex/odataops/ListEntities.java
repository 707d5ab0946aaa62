/*
 * Lists entity names. exec builds a client from the context, applies the shared connection
 * settings, and calls readFeed. info describes the url input and the entityname and entityset
 * outputs.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class ListEntities extends Core implements RSBOperation{
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);
		
		setupHttp(context);	
		
		// readFeed takes no arguments, so the service url reaches it only through the context.
		client.readFeed();	
	}

	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Returns the names of all entities.'>");
		info.append(namespaceInfo);		
		info.append("<input name='url'            desc='Url to the Odata services file.' required='true' source='odata_url' />");
		info.append(connectionInputs);
		info.append(InfoSnippets.Stability);
		info.append(InfoSnippets.Writable);
		info.append(InfoSnippets.Verbose);
		info.append(InfoSnippets.Search);
		info.append("");
		info.append("<output name='entityname'    desc='The name of the entity.' />");
		info.append("<output name='entityset'     desc='The entity set that contains the entity.' />");
		info.append("</rsb:info>");
		return info.toString();
	}
	
}
