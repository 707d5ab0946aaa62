/*
 * Removes a link between two entities. exec builds a client, sets an XML content type, applies the
 * shared settings and calls removeLink with the sourceid and destinationid inputs. No destination
 * entity set is passed, unlike in CreateAssociation.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class RemoveAssociation extends Core implements RSBOperation{
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);
  		// Must come before setupHttp, which calls setContentType again whenever the contenttype
  		// input is non-empty.
  		client.setContentType("application/xml");
		
		setupHttp(context);

		// Both ids are passed as read, with no null or empty check.
		client.removeLink(context.getInput("sourceid"),context.getInput("destinationid"));	
	}

	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Removes an association between two entities.'>");
		info.append(namespaceInfo);		
		info.append("<input name='sourceid'                desc='Url id of the entity we are removing an association from.' required='true' />");
		info.append("<input name='destinationid'           desc='Url id of the entity we are removing as an association.' required='true' />");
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
