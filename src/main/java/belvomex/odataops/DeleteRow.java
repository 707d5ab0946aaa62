/*
 * Deletes one entity. exec builds a client from the context, applies the shared connection
 * settings, then calls delete. delete takes no arguments, so the id, etag and useetags inputs can
 * reach it only through the context.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class DeleteRow extends Core implements RSBOperation{
	
	@Override
	public void exec(RSBContext context) throws RSBException {				

		client = new ODataClient(context);  		
				
		setupHttp(context);		
		
		// delete must follow setupHttp so that credentials, version and format are in place before
		// the request.
		client.delete();			
	}

	@Override
	public String info(){
		// Connection inputs come before the required id here, and no url input is listed.
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info               desc='Deletes a given entity.'>");
		info.append(namespaceInfo);
		info.append(connectionInputs);
		info.append("<input name='id'        desc='Id of the entity that is being deleted.' required='true' />");
		info.append("<input name='etag'      desc='Etag for the deletion, if needed by the server.' />");
		info.append("<input name='useetags'  desc='Whether or not to use etags. Use true, t, 1, or false, f, 0.' />");		
		info.append(InfoSnippets.Stability);
		info.append(InfoSnippets.Writable);
		info.append(InfoSnippets.Verbose);		
		info.append(InfoSnippets.Search);
		info.append("");
		info.append("<output name='success'  desc='Whether or not the entity was deleted.' />");		
		info.append("<output name='id'       desc='Id of the deleted entity.' />");
		info.append("</rsb:info>");
		return info.toString();
	}
	
}
