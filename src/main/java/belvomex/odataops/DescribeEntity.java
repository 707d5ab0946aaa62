/*
 * Describes a single entity and its columns. exec builds a client, applies the connection settings
 * and calls fetchMetadata(true). The optional entity and entityset inputs reach the client only
 * through the context. info reports the shared describe outputs.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class DescribeEntity extends Core implements RSBOperation{	
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);  		
				
		setupHttp(context);
		
		// This call is identical to the one in GetMetadata, so any narrowing to one entity can
		// come only from the entity or entityset inputs in the context.
		client.fetchMetadata(true);	
	}	
	
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Returns information about a specific entity and its columns.'>");
		info.append(namespaceInfo);		
		info.append("<input name='url'            desc='Url to the Odata services file.' required='true' source='odata_url' />");
		info.append(connectionInputs);		
		info.append("<input name='entity'         desc='The entity name you want to describe.' />");
		info.append("<input name='entityset'      desc='The entity set containing entities you want to describe.' />");
		info.append(InfoSnippets.Stability);
		info.append(InfoSnippets.Writable);
		info.append(InfoSnippets.Verbose);
		info.append(InfoSnippets.Search);		
		info.append("");
		info.append(entityDescribeOutputs);
		info.append("</rsb:info>");
		return info.toString();
	}
	
}
