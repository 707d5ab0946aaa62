/*
 * Runs a query against an OData service. exec builds a client, applies the shared connection
 * settings, and hands the url and urltype inputs to execute. The other query inputs listed by
 * info, such as select, filter, orderby, skip, top and count, are not passed explicitly and can
 * reach the client only through the context. info is the longest descriptor here, covering query
 * options and key handling for JSON.
 */
package belvomex.odataops;

import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBOperation;

public class Search extends Core implements RSBOperation{	
	
	@Override
	public void exec(RSBContext context) throws RSBException {		
  		client = new ODataClient(context);
			
		// Must run before execute so that the odataversion and format inputs are set first. Per
		// the odataversion description, different OData versions use different syntax.
		setupHttp(context);	
		
		// urltype tells the client how to interpret the url
		client.execute(context.getInput("url"), context.getInput("urltype"));			
	}

	@Override
	public String info(){
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Searches for information about the entity.'>");
		info.append(namespaceInfo);
		// Not required here, unlike in other operations. As the entityset description states,
		// either url with entityset or a direct url must be given.
		info.append("<input name='url'            desc='Url to the Odata services file.' source='odata_url' />");		
		info.append(connectionInputs);
		info.append("<input name='entityset'      desc='The entity set to search. Either the url and entityset, or the directurl must be specified.' />");
		// Defaults to search. The listed choices are search, id, direct and entityhref.
		info.append("<input name='urltype'        desc='The type of url.' default='search' value='search, id, direct, entityhref' />");
		// Per its description, this is needed for JSON responses to yield a valid id. Several key
		// fields are given as one comma-separated string.
		info.append("<input name='keys'           desc='The key fields in a comma separated list. This is required to return a valid id for JSON responses.' />");		
		info.append("<input name='select'         desc='Specifies a sub set of properties to return.' default='*' />");
		info.append("<input name='expand'         desc='Comma separated list of related records that should be retrieved in the record or collection. For example: opportunity_customer_accounts,user_accounts.' />");
		info.append("<input name='filter'         desc='Specifies an expression or function that must evaluate to true for a record to be returned in the collection. For example: Address1_City eq &apos;Richmond&apos;' />");
		info.append("<input name='orderby'        desc='Determines what values are used to order a collection of records.' />");		
		info.append("<input name='skip'           desc='Sets the number of records to skip before it retrieves records in a collection.' />");
		info.append("<input name='top'            desc='Determines the maximum number of records to return.' />");
		// Restricted to None, CountOnly or InlineCount, with None as the default.
		info.append("<input name='count'          desc='Whether to return a count or not.' values='None,CountOnly,InlineCount' default='None'/>");
		// Entered as query-string pairs joined by ampersands, which are written as &amp; inside
		// the XML attribute.
		info.append("<input name='customqueryoptions'  desc='A string defining any custom query options allowed in the url. Enter them in the form a=b&amp;c=d&amp;e=...' />");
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
