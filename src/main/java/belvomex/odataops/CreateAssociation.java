/*
 * Links two existing entities. exec prepares a client, sets an XML content type, applies the
 * shared connection settings, and calls addLink with the source id, destination id and destination
 * entity set read from the context. info describes those three required inputs ahead of the shared
 * connection inputs.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class CreateAssociation extends Core implements RSBOperation{
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);
  		// Set before setupHttp, which calls setContentType again only when the contenttype input
  		// is non-empty. With no such input, this is the last content type set.
  		client.setContentType("application/xml");
		
		setupHttp(context);					

		// The three inputs are passed straight through with no null or empty check.
		// destinationentityset must be the set that holds destinationid.
		client.addLink(context.getInput("sourceid"), context.getInput("destinationid"), context.getInput("destinationentityset"));	
	}

	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Creates an association between two entities.'>");
		info.append(namespaceInfo);		
		info.append("<input name='sourceid'                desc='Url id of the entity we are creating an association with.' required='true' />");
		info.append("<input name='destinationid'           desc='Url id of the destination we are creating an association to.' required='true' />");
		info.append("<input name='destinationentityset'    desc='The name of the entity set we are creating an association to. This should be the entityset containing the destinationid.' required='true' />");
		info.append(connectionInputs);
		info.append(InfoSnippets.Stability);
		info.append(InfoSnippets.Writable);
		info.append(InfoSnippets.Verbose);
		info.append("");				
		info.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
		info.append("<output name='id'            desc='Id of the new entity.' />");
		info.append("</rsb:info>");
		return info.toString();
	}
			
}
