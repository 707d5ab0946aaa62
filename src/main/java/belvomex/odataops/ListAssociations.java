/*
 * Lists the associations of one entity. exec builds a client, applies the shared settings, then
 * calls fetchLink with the sourceid and destinationentityset inputs. Unlike CreateAssociation and
 * RemoveAssociation, it sets no content type itself, so only the contenttype input sets one.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class ListAssociations extends Core implements RSBOperation{
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);
				
		setupHttp(context);					

		// Both inputs are marked required in info but are passed unchecked, so a missing input
		// reaches fetchLink as whatever getInput returns.
		client.fetchLink(context.getInput("sourceid"),context.getInput("destinationentityset"));	
	}

	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Lists associations for a given entity id.'>");
		info.append(namespaceInfo);		
		info.append("<input name='sourceid'                desc='Url id of the entity we are listing associations for.' required='true' />");
		info.append("<input name='destinationentityset'    desc='The name of the entity set we are looking for associations with.' required='true' />");
		info.append(connectionInputs);
		info.append(InfoSnippets.Stability);
		info.append(InfoSnippets.Writable);
		info.append(InfoSnippets.Verbose);
		info.append("");				
		info.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
		info.append("<output name='id'            desc='Id of the entity.' />");
		info.append("</rsb:info>");
		return info.toString();
	}
			
}
