/*
 * Sends a batch request. exec builds a client from the context, applies the connection settings,
 * then calls batch with no arguments. info declares the required batchid and postdata inputs, with
 * postdata holding the whole MIME-formatted body. It also declares a continueonerror flag.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class ExecuteBatch extends Core implements RSBOperation{
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);  		
				
		setupHttp(context);
		
		// batch gets the batch id and postdata only through the context supplied at construction.
		// setupHttp must run first so that format and credentials are set.
		client.batch();		
	}

	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Executes a batch.'>");
		info.append(namespaceInfo);		
		info.append("<input name='url'            desc='Url to the Odata services file.' required='true' source='odata_url' />");
		info.append(connectionInputs);
		info.append("<input name='batchid'  desc='The id of the batch.' required='true' />");
		info.append("<input name='postdata' desc='The complete postdata in mime format.' required='true' />");
		// Defaults to false. Per its description, the header it controls exists only from OData V4
		// on, so the odataversion input affects whether it applies.
		info.append("<input name='continueonerror' desc='Boolean indicating if the continue on error header should be set to true or false. Only available in OData V4 and above.' default='false' />");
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
