/*
 * Returns metadata for all entities. exec builds a client, applies the shared settings and calls
 * fetchMetadata(true). info lists the url input and the shared describe outputs.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class GetMetadata extends Core implements RSBOperation{
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);
  		
				
		setupHttp(context);
		
		// Same call as in DescribeEntity. This descriptor offers no entity or entityset input that
		// could narrow it to one entity.
		client.fetchMetadata(true);
	}	
	
	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Returns information about all entities and their columns.'>");
		info.append(namespaceInfo);		
		info.append("<input name='url'            desc='Url to the Odata services file.' required='true' source='odata_url' />");
		info.append(connectionInputs);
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
