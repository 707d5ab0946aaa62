/*
 * Holds what every operation class in the package shares: a client field that each subclass fills
 * in exec, XML descriptor fragments reused by the info methods, and setupHttp. setupHttp copies
 * connection inputs from the request context onto that client. Subclasses create the client first,
 * may adjust it, then call setupHttp, then call one client action. setupHttp creates no client of
 * its own and works only on the one already stored.
 */
package belvomex.odataops;

import ValdaLia.FormatterContext;
import ValdaLia.ODataClient;
import odatacore.InfoSnippets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;

public class Core {

	/**
	 * Null until a subclass assigns it in exec. setupHttp dereferences it, so calling setupHttp
	 * before the assignment would throw a NullPointerException.
	 */
	protected ODataClient client;

	/**
	 * Namespace declaration that each subclass's info places right after the opening info element.
	 */
	public static String namespaceInfo = "<ns prefix='odata' name='http://ns.example/ns?OdataOps/v2/' />";
	
	/**
	 * Inputs common to all connections, appended into each descriptor. The source attributes on
	 * baseurl, user and password name where those values come from, as url does in the subclasses.
	 * The customheaders description embeds a real carriage return and line feed between its two
	 * header examples.
	 */
	public static String connectionInputs = 
		"<input name='baseurl'        desc='The base url of the OData service. Also known as the service document.' source='odata_baseurl' />" + 
		"<input name='user'           desc='Username to log in with.' source='odata_user' />" + 
		"<input name='password'       desc='Password to log in with.' source='odata_password' />" + 
		"<input name='authscheme'     desc='The type of authentication scheme to use. Available values are BASIC, NTLM, and DIGEST.' values='NONE,BASIC,NTLM,DIGEST,PROPRIETARY,NEGOTIATE' />" +
		"<input name='kerberosspn'    desc='The Service Principal Name for the Kerberos Domain Controller.' />" +
		"<input name='token'          desc='The OAuth token if OAuth is beign used.' />" +
		"<input name='token_secret'   desc='The OAuth token secret if OAuth is beign used.'/>" + 
		"<input name='client_id'      desc='The OAuth client id if OAuth is being used.'/>" + 
		"<input name='client_secret'  desc='The OAuth client secret if OAuth is being used.'/>" + 
		"<input name='version'        desc='The OAuth version if OAuth is being used.' />" +
		InfoSnippets.Returncols +
		InfoSnippets.ReceiveTimeout +
		InfoSnippets.Search +
		"<input name='odataversion'   desc='The version of OData to use. Different versions of OData use different syntax.'/>" +
		"<input name='verbosity'      desc='An integer describing the level of logging detail to use.'/>" +
		"<input name='format'         desc='The format to use in requests and for posting data. Enter either xml or json.' default='xml' />" + 
		"<input name='charset'        desc='The character set if you want to explicitly set the character encoding when reading data. For example, UTF-8.' default='UTF-8'/>" +
		"<input name='contenttype'    desc='The content type to use when querying and posting data to the OData source.' default='application/atom+xml' />" +
		"<input name='customurlparams'    desc='A string input for any custom query parameters that should be included in the url. Enter them in the form a=b&amp;c=d&amp;e=....'/>" +
		"<input name='customheaders'    desc='A string input for any custom headers that should be included in requests. Enter them in the form header1=value \r\n header2=value2...'/>";
	
	/**
	 * Outputs of a describe call. The numbered name#, type# and nullable# lists run in parallel,
	 * so index n of each refers to the same property.
	 */
	public static String entityDescribeOutputs = "<output name='entityname'       desc='The name of the entity.' /><output name='entityset'        desc='The entity set that contains the entity.' /><output name='key'              desc='The id field of the table.' /><output name='name#'            desc='A list of names of properties for the entity.' /><output name='type#'            desc='The type of property. In the same order as name#' /><output name='nullable#'        desc='Whether or not the property is nullable.' />";
	/**
	 * The same outputs as entityDescribeOutputs, minus the entityset output.
	 */
	public static String keyDescribeOutputs = "<output name='entityname'       desc='The name of the entity.' /><output name='key'              desc='The id field of the table.' /><output name='name#'            desc='A list of names of properties for the entity.' /><output name='type#'            desc='The type of property. In the same order as name#' /><output name='nullable#'        desc='Whether or not the property is nullable.' />";

	/**
	 * Each optional input is applied only when FormatterContext.isNullOrEmpty reports it
	 * non-empty, so a null input and an empty string are both skipped and the client keeps its own
	 * setting. Inputs are applied in this order: version and format, then user and password, then
	 * two fixed settings, then content type.
	 */
	protected void setupHttp(RSBContext context) throws RSBException{		
		if(!FormatterContext.isNullOrEmpty(context.getInput("odataversion"))){
			client.setVersion(context.getInput("odataversion"));
		}
		
		if(!FormatterContext.isNullOrEmpty(context.getInput("format"))){
			client.setFormat(context.getInput("format"));
		}

		if(!FormatterContext.isNullOrEmpty(context.getInput("authscheme"))){
            client.setAuthScheme(context.getInput("authscheme"));
        }
		
		if(!FormatterContext.isNullOrEmpty(context.getInput("user"))){
            client.setUser(context.getInput("user"));
        }
		
		if(!FormatterContext.isNullOrEmpty(context.getInput("password"))){
            client.setPassword(context.getInput("password"));
        }
		
 		// These two settings are applied on every call regardless of input: HTTP 1.1 and the
 		// request flag set to true.
 		client.setHttpVersion("1.1");
 		client.setRequestFlag(true);
		
		// This is the last setContentType call, coming after any call a subclass made before
		// setupHttp. Examples are the application/xml set by CreateAssociation and
		// RemoveAssociation.
		if(!FormatterContext.isNullOrEmpty(context.getInput("contenttype"))){
			client.setContentType(context.getInput("contenttype"));
		}
	}

}
