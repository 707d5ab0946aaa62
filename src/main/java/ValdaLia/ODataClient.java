/*
 * Builds OData requests from the named inputs of the shared RSBContext, sends them through one
 * HttpConnection, and hands each response to a reader that turns it into output items. The fields
 * serviceUrl, format and version are shared by every operation and are read while URLs, Accept and
 * version headers and payloads are built, so setServiceUrl, setVersion and setFormat must be
 * called before the operation they should affect. Write paths first call parseProperties, which
 * fills the properties and complexProperties tables, then serialize those tables as an Atom entry
 * or a JSON object. Every request goes through httpGet or httpPost, which add token authorization
 * and turn server error bodies into ODataException messages via extractError.
 */
package ValdaLia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBUtils;

/*
 * Client for OData services: builds the request URLs and payloads,
 * sends them and passes the responses to the readers.
 */
public class ODataClient {

	/**
	 * Character set last taken from the charset input; httpGet overwrites it each time that input
	 * is set.
	 */
	protected String charset = "utf-8"; 
	/**
	 * Root of the service; execute and readFeed fill it from inputs when empty, and buildUrl,
	 * batch and the readers use it as the base.
	 */
	protected String serviceUrl = "";
	/**
	 * Single connection reused by every request, so headers put into its table by one call stay
	 * for the calls that follow.
	 */
	protected HttpConnection connection = null;
	/**
	 * Top-level simple and collection properties keyed by property name, filled by parseProperties
	 * and never cleared in this class.
	 */
	protected Hashtable properties = new Hashtable();
	/**
	 * Values are either ComplexProperty (a nested type with sub-properties) or ODataProperty (a
	 * single value of a non-Edm type); the payload builders test each entry with instanceof.
	 */
	protected Hashtable complexProperties = new Hashtable();
	protected RSBContext context;
	/**
	 * Either "", "ATOM" or "JSON"; empty is treated as Atom/XML by setAcceptHeader, and insert and
	 * update replace it with ATOM.
	 */
	protected String format = "";
	/**
	 * Protocol version; 4.0 and above selects the v4 headers, namespaces, query options and error
	 * layout throughout.
	 */
	protected double version = 3.0;
	/**
	 * Patterns handed to FormatterContext.formatDate by formatDateTime, formatDate and formatTime.
	 */
	protected static String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:sszzz";
	protected static String dateFormat = "yyyy-MM-dd";
	protected static String timeFormat = "HH:mm:ss";
	
	public ODataClient() throws RSBException {
	}

	/*
	 * Constructor. Creates the connection and
	 * applies the custom headers.
	 */
	public ODataClient(RSBContext context) throws RSBException {		
		// The context must be kept before anything else, since every method reads its inputs from
		// it.
		this.context = context;
		connection = new HttpConnection(context);

		// Each customheaders line has the form name:value, with lines separated by newlines.
		if (!FormatterContext.isNullOrEmpty(context.getInput("customheaders")))
		{
			// Splitting on "\n" leaves a "\r" at the end of CRLF lines, which the next step
			// removes.
			String[] headers = FormatterContext.split(context.getInput("customheaders"), "\n");
			
			for (int i = 0; i < headers.length; i++)
			{
				// For "X-Key: abc" the name becomes "X-Key" and the value " abc", with its leading
				// space kept.
				headers[i] = headers[i].replace("\r", "");
				int idx = headers[i].indexOf(":");
				// idx > 0 skips lines that have no colon or begin with one, and the length check
				// skips lines with nothing after the colon.
				if (idx > 0 && headers[i].length() > idx + 1)
					connection.addCustomHeader(headers[i].substring(0, idx), headers[i].substring(idx + 1));
			}		
		}
	}

	/**
	 * Reads the entity data either from the data input or, when that is empty, by a GET, then
	 * emits either a bare count or items parsed by ODataResponseReader.
	 */
	public void execute(String baseUrl, String method) throws RSBException {
		// When data is given, no request is sent and the format input is used as the content type
		// for parsing.
		String data = context.getInput("data");
		String contentType = context.getInput("format");
		Hashtable headers = connection.getHeaders();
		String count = context.getInput("count");
		// Only search, id and entityhref build a query URL; any other method sends baseUrl
		// unchanged after the scheme check.
		if (FormatterContext.isNullOrEmpty(data))
		{
			String urlToCall = "";
			//build the url if has entityhref or is a search
			if (method.equals("search") || method.equals("id") || method.equals("entityhref"))
			{
				// serviceUrl takes precedence over the baseUrl argument when building the query
				// URL.
				if (!FormatterContext.isNullOrEmpty(serviceUrl))
					urlToCall = buildUrl(serviceUrl, method);
				else
					urlToCall = buildUrl(baseUrl, method);	
			}
			else
				urlToCall = validateUrl(baseUrl);

			// Set the Accept header	
			if (!FormatterContext.isNullOrEmpty(count) && (count.toLowerCase()).equals("countonly"))
				;
			else
				setAcceptHeader(headers);
			
			// A countonly request gets no Accept header, because the $count endpoint answers with
			// a plain number rather than a feed.
			setVersionHeader(headers);
				
			// Apply headers, retrieve response		
			connection.setHeaders(headers);
			// Inputs may carry the XML entity &apos;; it is replaced with a literal quote so OData
			// string literals in $filter reach the server intact.
			urlToCall = FormatterContext.replace(urlToCall, "&apos;", "'");

			data = httpGet(urlToCall);
			// Content type from the response, used below to choose the parser.
			contentType = connection.getContentType();
		}
		// The reader needs the service root to resolve relative links, so the baseurl input fills
		// it in when it was never set.
		if (FormatterContext.isNullOrEmpty(serviceUrl) && !FormatterContext.isNullOrEmpty(context.getInput("baseurl")))
			serviceUrl = context.getInput("baseurl");
			
		// A trailing slash is kept so that relative paths can be appended to the service root
		// directly.
		if (!serviceUrl.endsWith("/"))
			serviceUrl += "/";

		if (!FormatterContext.isNullOrEmpty(count) && (count.toLowerCase()).equals("countonly"))
			// If it's a $count... simply pass
			// the value.
		{
			// With countonly the body is the count itself, emitted unchanged as the odata:count
			// attribute of a single item.
			context.getOutputItem().setAttr("odata:count", data);
			context.pushItem();
		}
		else
		{
			// Create the response reader,
			// make the call, push events
			ODataResponseReader reader = new ODataResponseReader(context);
			// Reader flags are set before read, since read pushes the items.
			reader.setServiceUrl(serviceUrl);
			// For id lookups the reader strips the service prefix from identifiers.
			if (method.equals("id"))
				reader.stripPrefix = true;
			// A Singleton kind returns one entity instead of a collection, so the reader collapses
			// the root.
			if ("Singleton".equals(context.getInput("kind")))
				reader.collapseRoot = true;
			// Optional override of how collection values are written, lower-cased before it
			// reaches the reader.
			if (!FormatterContext.isNullOrEmpty(context.getInput("collectionformat")))
				reader.outputFormat = context.getInput("collectionformat").toLowerCase();
				
			// Execute, create the necessary events
			reader.read(data, contentType);
		}
	}

	/*
	 * Fetch the metadata and parse it to the feed
	 */
	public void fetchMetadata(boolean expandHrefs) throws RSBException {
		// Forces format to ATOM for this client, so later calls also send the Atom Accept header
		// and build Atom payloads.
		format = "ATOM";
		String url = "";
		
		if (!FormatterContext.isNullOrEmpty(serviceUrl))		
			url = buildUrl(serviceUrl, "metadata");
		else
			url = buildUrl(context.getInput("url"), "metadata");
	
		//Set headers		
		Hashtable headers = connection.getHeaders();
	
		// Apply version header
		setVersionHeader(headers);
	
		//Apply headers, call, retrieve results
		connection.setHeaders(headers);
		// No Accept header is set here; only the version header and any headers already on the
		// connection are sent.
		String data = httpGet(url);
		
		// Read/parse metadata
		EdmxMetadataReader metadataReader = new EdmxMetadataReader(context);
		// The numeric version is passed as text, so 4.0 becomes "4.0".
		metadataReader.setVersion(version + "");
		metadataReader.setFormat(format);
		// expandHrefs is passed through unchanged; the reader decides what it controls.
		metadataReader.readMetadata(data, expandHrefs);
	}

	/**
	 * Fetches the service document at the service root and parses it with FeedResponseReader.
	 */
	public void readFeed() throws RSBException {
		String url = "";
		
		if (!FormatterContext.isNullOrEmpty(serviceUrl))		
			url = validateUrl(serviceUrl);
		else
			url = validateUrl(context.getInput("url"));
	
			// The slash is added before serviceUrl is copied from url, so a stored service root
			// always ends with "/" when set here.
			if (!url.endsWith("/"))
				url += "/";

		if (FormatterContext.isNullOrEmpty(serviceUrl))
			serviceUrl = url;
			
	
		//Set headers		
		Hashtable headers = connection.getHeaders();
	
		// Apply accept and version headers
		setAcceptHeader(headers);
		setVersionHeader(headers);
	
		//Apply headers, call, retrieve results
		connection.setHeaders(headers);		
		String data = httpGet(url);
		
		// Read/parse the feed
		FeedResponseReader feedReader = new FeedResponseReader(context);
		// The reader receives the same root that was requested, trailing slash included.
		feedReader.serviceUrl = serviceUrl;
		feedReader.parse(data, connection.getContentType());
	}

	/**
	 * Creates an entity by POSTing an Atom entry or a JSON object to the entity set URL.
	 */
	public void insert() throws RSBException {

		// Below version 4.0 the payload is always Atom, whatever setFormat stored; JSON is used
		// only for 4.0 and above with format set to JSON.
		if (version < 4.0 || format.equals(""))
			format = "ATOM";
		
		String url = "";
		
		// buildUrl with insert yields root/entityset plus any customurlparams.
		if (!FormatterContext.isNullOrEmpty(this.serviceUrl))		
			url = buildUrl(this.serviceUrl, "insert");
		else
			url = buildUrl(context.getInput("url"), "insert");
	
		//Process the properties
		parseProperties();
		String postdata = "";
		
		//Apply headers
		Hashtable headers = connection.getHeaders();
		// Accept and version headers go on before the body is built; the content type is then
		// chosen per format below.
		setAcceptHeader(headers);
		setVersionHeader(headers);
		connection.setHeaders(headers);
		
		String data = "";
		String propforatom = "";
	
		//Construct the post data
		if (format.equals("ATOM"))
		{				
			setContentType("application/atom+xml");
			
			// Hashtable enumeration order is unspecified, so elements appear in the payload in an
			// order unrelated to the input order.
			Enumeration keys = properties.keys(); 
			while (keys.hasMoreElements()){
				String k = (String)keys.nextElement();
				ODataProperty prop = (ODataProperty)properties.get(k);
				
				// For collection types, use a different format
				// eliminating all the outer tags
				if (prop.dataType.startsWith("#Collection("))
					//NOTE: Assumes square bracket and comma format
					propforatom += prop.value + "\r\n";
				else
				{
					String newProp = formatXmlProperty(prop, "      ");
					propforatom+=newProp;
				}
			}

			//Form nested complex types
			keys = complexProperties.keys();
			while (keys.hasMoreElements())
			{
				String k = (String)keys.nextElement();
				// A ComplexProperty becomes a wrapper element typed with the complex type name,
				// holding one typed element per sub-property.
				if (complexProperties.get(k) instanceof ComplexProperty)
				{
					ComplexProperty cp = (ComplexProperty)complexProperties.get(k);				
					Enumeration npKeys = cp.subProperties.keys(); 
					// OData v4 expects a leading "#" on m:type values, so "NS.Address" is written
					// as "#NS.Address" at 4.0 and above.
					propforatom += "      <d:"+cp.name+" m:type=\""+(version >= 4.0 ? "#" : "")+cp.dataType+"\">\r\n";
					while (npKeys.hasMoreElements())
					{
						String ppName = (String)npKeys.nextElement();
						ODataProperty p = (ODataProperty)cp.subProperties.get(ppName);
						String newProp = formatXmlProperty(p, "        ");
						propforatom  += newProp;
					}
					propforatom += "      </d:"+cp.name+">\r\n";
				}
				else if (complexProperties.get(k) instanceof ODataProperty)
				{
					// A single value of a non-Edm type is written with its raw value, without XML
					// encoding or type checks.
					ODataProperty pp = (ODataProperty)complexProperties.get(k);
					propforatom +="      <d:"+pp.name+" m:type=\""+(version >= 4.0 ? "#" : "")+pp.dataType+"\">";
					propforatom  += pp.value;
					propforatom += "</d:"+pp.name+">\r\n";									
				}
			}

			// The category scheme namespace depends on the version; the d and m namespaces below
			// are the same in both.
			String ns = "http://docs.oasis-open.org/odata/ns/scheme"; 
			if (version < 4.0)
				ns = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";			

			// The category term names the entity type as schemanamespace.entityname, XML-encoded.
			postdata = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"+
					"\r\n<entry xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""+
					"\r\n  xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""+
					"\r\n  xmlns=\"http://www.w3.org/2005/Atom\">"+
					"\r\n  <category scheme=\""+ns+"\" term=\""+
					FormatterContext.encodeXml(context.getInput("schemanamespace")+"."+context.getInput("entityname"))+"\"/>\r\n"+
					"  <content type=\"application/xml\">\r\n"+
					"    <m:properties>\r\n"+
					propforatom+
					"    </m:properties>\r\n"+
					"  </content>\r\n"+
					"</entry>";
		}
		else
		{
			//Construct the post data
			setContentType("application/json");
		
			String prop = "";
			
			// The JSON object always starts with @odata.type, so every following member can begin
			// with a comma.
			prop = "  \"@odata.type\": "+FormatterContext.jsonQuote("#"+context.getInput("schemanamespace")+"."+
					context.getInput("entityname"));
								
			Enumeration keys = properties.keys(); 
			while (keys.hasMoreElements()){
				String k = (String)keys.nextElement();
				ODataProperty p = (ODataProperty)properties.get(k);

				// For collection types, use a different format
				// eliminating all the outer tags
				if (p.dataType.startsWith("#Collection("))
					//NOTE: Assumes square bracket and comma format
					prop += ",\r\n  \""+p.name+"\": "+p.value;
				else
				{
					String newProp = formatJsonProperty(p, "  ");
					prop += ",\r\n"+newProp;
				}
			}

			keys = complexProperties.keys();
			while (keys.hasMoreElements())
			{
				String k = (String)keys.nextElement();
				if (complexProperties.get(k) instanceof ComplexProperty)
				{
					ComplexProperty cp = (ComplexProperty)complexProperties.get(k);				
					Enumeration npKeys = cp.subProperties.keys();
					prop += ",\r\n"+"  \""+cp.name+"\": {\r\n";
					// Counts the sub-properties written so far, so commas separate them but none
					// precedes the first.
					int increment = 1;
					while (npKeys.hasMoreElements())
					{
						if (increment > 1)
							prop += ",\r\n";
						String ppName = (String)npKeys.nextElement();
						ODataProperty p = (ODataProperty)cp.subProperties.get(ppName);
						String newProp = formatJsonProperty(p, "    ");
						prop += newProp;
						increment++;
					}
					// The closing brace ends in a line break, and the next member adds its comma
					// after it, which JSON allows.
					prop += "\r\n  }\r\n";
				}
				else if (complexProperties.get(k) instanceof ODataProperty)
				{
					ODataProperty pp = (ODataProperty)complexProperties.get(k);
					// The raw value is written unquoted, so it must already be valid JSON.
					prop += ",\r\n"+"  \""+pp.name+"\": "+pp.value+"\r\n";
				}
			}

			postdata = "{\r\n"+prop+"\r\n}";
		}

		//Post the data, return the result
		data = httpPost(url, postdata);
		
		//Output the etag
		if (connection.getResponseHeaders().containsKey("etag"))
			context.setOutput("entry:entry@etag", (String)connection.getResponseHeaders().get("etag"));

		//A 204 response has no body; the id comes from the response headers
		if (connection.getStatusLine().endsWith("204 No Content"))
		{
			// With no body, the only way to report the new entity is its id from the
			// odata-entityid header, if the server sent one.
			if (connection.getResponseHeaders().containsKey("odata-entityid"))		
				context.setOutput("entry:id", (String)connection.getResponseHeaders().get("odata-entityid"));
			
			//push the event		
			context.pushItem();
		}
		else
		{			
			// Any status other than 204 must come with a body describing the created entity.
			if (data == null || data.equals(""))
				throw new ODataException("Unable to post data to "+decodeValue(url)+"\r\n"+connection.getResponseText());
	
			//Parse the post response
			ODataResponseReader odataResponseReader = new ODataResponseReader(context);
			// Identifiers in the echoed entity are reported without the service prefix.
			odataResponseReader.stripPrefix = true;
			
			if (!FormatterContext.isNullOrEmpty(context.getInput("collectionformat")))
				odataResponseReader.outputFormat = context.getInput("collectionformat").toLowerCase();
			//Parse, parse to event, push event(s)			
			odataResponseReader.read(data, connection.getContentType());
		}
	}

	/**
	 * Updates the entity at the id URL by POST with an x-http-method override: PATCH for v4, MERGE
	 * before it.
	 */
	public void update() throws RSBException {
	
		if (version < 4.0 || format.equals(""))
			format = "ATOM";

		String id = "";

		// The id input must be a full http or https URL to the entity, since it is the request
		// target.
		if (!FormatterContext.isNullOrEmpty(context.getInput("id")))		
			id = validateUrl(context.getInput("id"));
		else
			throw new ODataException("You must specify the id in order "+
					"to perform an update operation.");

		//Apply headers
		Hashtable headers = connection.getHeaders();
		setAcceptHeader(headers);		
		setVersionHeader(headers);
		// The branch below sets the content type again, so the value sent is the one chosen there.
		setPayloadContentType();
		
		//Set the method override
		if (version >= 4.0)
			headers.put("x-http-method", "PATCH");
		else
			headers.put("x-http-method", "MERGE");
		
		//Set the etag
		boolean useEtags = true;
		// useetags defaults to true; only an explicit false-like value disables the If-Match
		// header.
		if (!FormatterContext.isNullOrEmpty(context.getInput("useetags")))
			useEtags = RSBUtils.getAsBool(context.getInput("useetags"));
	
		if (useEtags)
		{
			// Without an etag input, If-Match "*" matches any current version of the entity.
			if (!FormatterContext.isNullOrEmpty(context.getInput("etag")))
				headers.put("If-Match", context.getInput("etag"));
			else
				headers.put("If-Match", "*");
		}

		connection.setHeaders(headers);
		
		// Properties are parsed after the headers are set, so a property error throws before
		// anything is sent.
		parseProperties();
		String postdata = "";
		String data = "";
		String propforatom = "";
    	
		// Form the post data
		if (format.equals("ATOM"))
		{			
			setContentType("application/atom+xml");
			
			//Check if the property type is of a collection type 
			//If so, format accordingly
			Enumeration keys = properties.keys(); 
			while (keys.hasMoreElements()){
				String k = (String)keys.nextElement();
				ODataProperty prop = (ODataProperty)properties.get(k);
				
				// For collection types, use a different format
				// eliminating all the outer tags
				if (prop.dataType.startsWith("#Collection("))
					//NOTE: Assumes square bracket and comma format
					propforatom += prop.value + "\r\n";
				else
				{
					String newProp = formatXmlProperty(prop, "      ");
					propforatom+=newProp;
				}
			}

			//Form nested complex types
			keys = complexProperties.keys();
			while (keys.hasMoreElements())
			{
				String k = (String)keys.nextElement();
				if (complexProperties.get(k) instanceof ComplexProperty)
				{
					ComplexProperty cp = (ComplexProperty)complexProperties.get(k);				
					Enumeration npKeys = cp.subProperties.keys(); 
					propforatom += "      <d:"+cp.name+" m:type=\""+(version >= 4.0 ? "#" : "")+cp.dataType+"\">\r\n";
					while (npKeys.hasMoreElements())
					{
						String ppName = (String)npKeys.nextElement();
						ODataProperty p = (ODataProperty)cp.subProperties.get(ppName);
						String newProp = formatXmlProperty(p, "        ");
						propforatom  += newProp;
					}
					propforatom += "      </d:"+cp.name+">\r\n";
				}
				else if (complexProperties.get(k) instanceof ODataProperty)
				{
					ODataProperty pp = (ODataProperty)complexProperties.get(k);
					propforatom +="      <d:"+pp.name+" m:type=\""+(version >= 4.0 ? "#" : "")+pp.dataType+"\">";
					propforatom  += pp.value;
					propforatom += "</d:"+pp.name+">\r\n";									
				}
			}

			String ns = "http://docs.oasis-open.org/odata/ns/scheme"; 
			if (version < 4.0)
				ns = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";			

			postdata = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"+
					"\r\n<entry xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""+
					"\r\n  xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""+
					"\r\n  xmlns=\"http://www.w3.org/2005/Atom\">"+
					"\r\n  <id>"+FormatterContext.encodeXml(id)+"</id>\r\n"+
					"  <category scheme=\""+ns+"\" term=\""+
					FormatterContext.encodeXml(context.getInput("schemanamespace")+"."+context.getInput("entityname"))+"\" />\r\n"+
					"  <content type=\"application/xml\">\r\n"+
					"    <m:properties>\r\n"+
					propforatom+
					"    </m:properties>\r\n"+
					"  </content>\r\n"+
					"</entry>";
		}
		else
		{
			//Construct the post data
			setContentType("application/json");
			
			String idFormat = "";
	
			idFormat = "  \"@odata.type\": "+FormatterContext.jsonQuote("#"+context.getInput("schemanamespace")+"."+
					context.getInput("entityname"));

			String prop = "";
				
			// The JSON body carries @odata.id with the id before customurlparams are appended.
			prop = idFormat + ",\r\n"+"  \"@odata.id\": "+FormatterContext.jsonQuote(id);
								
			Enumeration keys = properties.keys(); 
			while (keys.hasMoreElements()){
				String k = (String)keys.nextElement();
				ODataProperty p = (ODataProperty)properties.get(k);

				// For collection types, use a different format
				// eliminating all the outer tags
				if (p.dataType.startsWith("#Collection("))
					//NOTE: Assumes square bracket and comma format
					prop += ",\r\n  \""+p.name+"\": "+p.value;
				else
				{
					String newProp = formatJsonProperty(p, "  ");
					prop += ",\r\n"+newProp;
				}
			}

			//Form nested complex types
			keys = complexProperties.keys();
			while (keys.hasMoreElements())
			{
				String k = (String)keys.nextElement();
				if (complexProperties.get(k) instanceof ComplexProperty)
				{
					ComplexProperty cp = (ComplexProperty)complexProperties.get(k);				
					Enumeration npKeys = cp.subProperties.keys();
					prop += ",\r\n"+"  \""+cp.name+"\": {\r\n";
					int increment = 1;
					while (npKeys.hasMoreElements())
					{
						if (increment > 1)
							prop += ",\r\n";
						String ppName = (String)npKeys.nextElement();
						ODataProperty p = (ODataProperty)cp.subProperties.get(ppName);
						String newProp = formatJsonProperty(p, "    ");
						prop += newProp;
						increment++;
					}
					prop += "\r\n  }\r\n";
				}
				else if (complexProperties.get(k) instanceof ODataProperty)
				{
					ODataProperty pp = (ODataProperty)complexProperties.get(k);
					prop += ",\r\n"+"  \""+pp.name+"\": "+pp.value+"\r\n";
				}
			}

			postdata = "{\r\n"+prop+"\r\n}";
		}
		
		// The query string goes on the request URL only, after the payload has been built with the
		// bare id.
		if (!FormatterContext.isNullOrEmpty(context.getInput("customurlparams")))
			id += "?"+context.getInput("customurlparams");

		//Send the post
		data = httpPost(id, postdata);

		//push the event		
		context.setOutput("success", "true");
		// The reported id is the raw input, without customurlparams.
		context.setOutput("id", context.getInput("id"));		
		context.pushItem();
	}

	/**
	 * Deletes the entity at the id URL by an empty POST carrying x-http-method DELETE, with the
	 * same etag rules as update.
	 */
	public void delete() throws  RSBException {
	
		String id = "";
		//Set the URL
		
		if (!FormatterContext.isNullOrEmpty(context.getInput("id")))		
			id = validateUrl(context.getInput("id"));
		else
			throw new ODataException("You must specify the id in order "+
					"to perform a delete operation.");

		if (!FormatterContext.isNullOrEmpty(context.getInput("customurlparams")))
			id += "?"+context.getInput("customurlparams");
		
		Hashtable headers = connection.getHeaders();
		// No Accept header is set, since the body of a successful delete is not read.
		setVersionHeader(headers);		
		
		//Set the method override and the etag
		headers.put("x-http-method", "DELETE");
		boolean useEtags = true;

		if (!FormatterContext.isNullOrEmpty(context.getInput("useetags")))
			useEtags = RSBUtils.getAsBool(context.getInput("useetags"));		

		if (useEtags)
		{
			if (!FormatterContext.isNullOrEmpty(context.getInput("etag")))
				headers.put("If-Match", context.getInput("etag"));
			else
				headers.put("If-Match", "*");
		}
		connection.setHeaders(headers);

		httpPost(id, "");
		
		//push the event		
		context.setOutput("success", "true");
		context.setOutput("id", context.getInput("id"));		
		context.pushItem();
	}

	/**
	 * Sends the caller's prepared multipart batch body and emits one result per response part.
	 */
	public void batch() throws RSBException {
		String url = "";
		
		if (!FormatterContext.isNullOrEmpty(this.serviceUrl))		
			url = this.serviceUrl + (serviceUrl.endsWith("/") ? "" : "/")+"$batch";
		else
			url = context.getInput("url") + (context.getInput("url").endsWith("/") ? "" : "/")+"$batch";

		if (!FormatterContext.isNullOrEmpty(context.getInput("customurlparams")))
			url += "?"+context.getInput("customurlparams");

		//Set continue on error flag
		boolean continueOnError = false;
		if (!FormatterContext.isNullOrEmpty(context.getInput("continueonerror")))		
			continueOnError = FormatterContext.toBoolean(context.getInput("continueonerror"), false);			

		//Apply headers
		Hashtable headers = connection.getHeaders();
		setVersionHeader(headers);
		// The continue-on-error preference is sent only to v4 services; below that the flag only
		// has no effect here.
		if (version >= 4.0 && continueOnError)
			headers.put("Prefer", "odata.continue-on-error=\"true\"");

		connection.setHeaders(headers);

		//Apply post data
		String postdata = context.getInput("postdata");
			
		// The boundary is batch_ plus batchid, so the postdata must use that same boundary.
		String batchid = context.getInput("batchid");

		//Set Content-Type method
		connection.setContentType("multipart/mixed; boundary=batch_"+batchid);
		String result = httpPost(url, postdata);

		//Read the batch
		BatchReader batchreader = new BatchReader();
		batchreader.setData(result);
		batchreader.parse();

		// This local format shadows the field and holds "", "atom" or "json", detected from the
		// part headers.
		String format = "";

		//Determine format, collect the part bodies
		Vector batchVector = new Vector();
		for (int x = 0; x < batchreader.getPartCount(); x++)
		{
			String snippet = FormatterContext.decodeBytes(batchreader.getPart(x));
			String[] splitParams = FormatterContext.split(snippet, "\r\n");
	
			for (int y = 0; y < splitParams.length; y++)
			{
				// Only the first Content-Type line found in any part sets the format, and it is
				// used for every part.
				if (format.equals(""))
				{
					if (splitParams[y].startsWith("Content-Type:"))
					{														
						if (splitParams[y].indexOf("atom") > 0 || splitParams[y].indexOf("xml") > 0)
							format = "atom";
	
						// The json test runs after the atom test, so a line containing both words
						// ends as json.
						if (splitParams[y].indexOf("json") > 0)
							format = "json";
					}					
				}
			}
			// The body starts after the first blank line; adding 2 to its index keeps one CRLF at
			// the front, so an empty body becomes "\r\n".
			if (snippet.indexOf("\r\n\r\n") > -1)
				batchVector.add(snippet.substring(snippet.indexOf("\r\n\r\n") + 2));
		}
		//Create a response reader for each part
		for (int x = 0; x < batchVector.size(); x++)
		{
			//Create, parse stream, push events
			ODataResponseReader odataResponseReader = new ODataResponseReader(context);
			String snippet = (String)batchVector.elementAt(x);
			//Verify error				
			String err = extractError(snippet, format);
			// With continueonerror on a v4 service, a failed part becomes an item holding
			// error_message and the remaining parts are still processed.
			if (!FormatterContext.isNullOrEmpty(err) && continueOnError && version >= 4.0)
			{
				context.setOutput("error_message", err);
				context.pushItem();
			}
			else
			{
				// Otherwise the first failed part stops the batch with an exception.
				if (!FormatterContext.isNullOrEmpty(err))
					throw new ODataException(err);
				else if (!FormatterContext.isNullOrEmpty(snippet) && !snippet.equals("\r\n"))
				{
					// Each part holds at most one entity, so the root is collapsed.
					odataResponseReader.collapseRoot = true;
					odataResponseReader.read(snippet, format);
				}
				else // if 204, return success message
				{
					// A part with no body, such as a 204 reply, is reported only as success.
					context.setOutput("success", "true");
					context.pushItem();
				}
			}
		
		}
	}

	/**
	 * Reads the links of one navigation property through the $links segment, as in
	 * url/$links/Orders.
	 */
	public void fetchLink(String url, String linkId) throws  RSBException {
	
		//Set the URL
		if (!url.endsWith("/"))
			url=url+"/";
	
		//Construct URL
		String linkUrl = url + "$links/"+linkId;
		
		//Call, retrieve results
		String result = httpGet(linkUrl);

		// The fetcher parses the link response and pushes the items.
		LinkFetcher linkFetcher = new LinkFetcher(context);
		
		//Parse, execute, push events
		linkFetcher.process(result);
	}

	/**
	 * Posts an Atom uri element naming destinationUrl to baseUrl/$links/linkName, linking two
	 * entities.
	 */
	public void addLink(String baseUrl, String destinationUrl, String linkName) throws  RSBException {
		//Set the URL
		if (!baseUrl.endsWith("/"))
			baseUrl=baseUrl+"/";
	
		//Construct URL
		String linkUrl = baseUrl + "$links/"+linkName;
		 
		//Call, retrieve results
		String postdata = "<uri xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">"+FormatterContext.encodeXml(destinationUrl)+"</uri>";
		// The response body is discarded; only the absence of an exception signals success.
		String result = httpPost(linkUrl, postdata);

		//push the event		
		context.setOutput("success", "true");		
		context.pushItem();
	}

	/**
	 * Removes a link by sending a DELETE to baseUrl/$links/ followed by the last segment of
	 * entitySet.
	 */
	public void removeLink(String baseUrl, String entitySet) throws  RSBException {
		//Set the URL
		if (!baseUrl.endsWith("/"))
			baseUrl=baseUrl+"/";

		String linkUrl = baseUrl + "$links/";

		 
		// The trailing slash is dropped first so that the last segment is not empty.
		if (entitySet.endsWith("/"))
			entitySet = entitySet.substring(0, entitySet.length()-1);

		if (entitySet.startsWith("http"))
			entitySet = entitySet.substring(entitySet.lastIndexOf("/") + 1, entitySet.length());
		//Construct URL
		linkUrl += entitySet;

		// This call goes directly to the connection, so no token header or error-body extraction
		// from httpPost applies.
		connection.delete(linkUrl);
		
		//push the event		
		context.setOutput("success", "true");		
		context.pushItem();
	}
	
	private String validateUrl(String url) throws RSBException {

		if (url.toLowerCase().indexOf("https://") == -1
			&& url.toLowerCase().indexOf("http://") == -1)
			throw new ODataException("The url must be a valid http or https url.");

		return url;
	}
	
	/**
	 * Builds the request URL for metadata, insert, search, id or entityhref; a directurl input
	 * replaces the URL for the last three.
	 */
	public String buildUrl(String baseUrl, String type) throws RSBException {

		//Build URL
		String url = "";
		if ((type.equals("search") || type.equals("id") || type.equals("entityhref")) && !FormatterContext.isNullOrEmpty(context.getInput("directurl")))
			return validateUrl(context.getInput("directurl"));
		baseUrl = validateUrl(baseUrl);

		// id and entityhref URLs point at a resource, so no slash is added; the other kinds append
		// a path segment.
		if (!baseUrl.endsWith("/") && !type.equals("id") && !type.equals("entityhref"))
			baseUrl = baseUrl + "/";
			
		if (type.equals("metadata"))
		{
			url = baseUrl + "$metadata";		
			if (!FormatterContext.isNullOrEmpty(context.getInput("customurlparams")))
				url += "?"+context.getInput("customurlparams");
		}
		else if (type.equals("insert"))
		{
			url = baseUrl + encodeValue(context.getInput("entityset"));
			if (!FormatterContext.isNullOrEmpty(context.getInput("customurlparams")))
				url += "?"+context.getInput("customurlparams");					
		}
		else if (type.equals("search") || type.equals("id") || type.equals("entityhref"))
		{
			//If you specify a direct URL
			if (!FormatterContext.isNullOrEmpty(context.getInput("directurl")))
			{
				url = validateUrl(context.getInput("directurl"));
				return url;
			}
			else
			{
				String expand = "";
				if (!FormatterContext.isNullOrEmpty(context.getInput("expand")))
				{
					expand = context.getInput("expand");
					// "Inline" is six characters, so "InlineOrders,InlineItems" becomes
					// "Orders,Items".
					if (expand.startsWith("Inline"))
						expand = FormatterContext.replace(expand.substring(6, expand.length()), ",Inline", ",");
				}
	
				String count = context.getInput("count");
	
				// An id URL gets only $expand and the custom options below; every other query
				// option is skipped.
				if (type.equals("id"))
					url = baseUrl + "?";
				else
				{
					if (type.equals("entityhref"))
						url = baseUrl;
					else if (!FormatterContext.isNullOrEmpty(context.getInput("entityset")))
					{
						url = baseUrl + encodeValue(context.getInput("entityset"));
					}
					else
						throw new ODataException("Either specify a directurl, or enter the entityset and url to the Odata services file.");
	
					// $count returns a bare number, so $select, $orderby, $skip, $top and $expand
					// are left out below while $filter is kept.
					if ((!FormatterContext.isNullOrEmpty(count) && (count.toLowerCase()).equals("countonly")))
						//Append count to the base URL
						url = url + "/$count";
	
					// Every option ends with "&", and the last one is trimmed at the end.
					url = url + "?";
					if ((!FormatterContext.isNullOrEmpty(count) && (count.toLowerCase()).equals("inlinecount")))
					{
						// The v4 $count=true and the earlier $inlinecount=allpages both ask for
						// the total alongside the page.
						if (version >= 4.0)
							url = url + "$count=true&";
						else
							url = url+"$inlinecount=allpages&";
					}
					// $select values of 1000 or more characters are dropped, so the response then
					// holds all properties.
					if (!FormatterContext.isNullOrEmpty(context.getInput("select")) && context.getInput("select").length() < 1000 && !(count.toLowerCase()).equals("countonly"))
						url = url+"$select="+encodeValue(FormatterContext.replace(context.getInput("select"), " ", ""))+"&";
					if (!FormatterContext.isNullOrEmpty(context.getInput("filter")))
						url = url+"$filter="+encodeValue(context.getInput("filter"))+"&";
					if (!FormatterContext.isNullOrEmpty(context.getInput("orderby")) && !(count.toLowerCase()).equals("countonly"))
						url = url+"$orderby="+encodeValue(context.getInput("orderby"))+"&";
					if (!FormatterContext.isNullOrEmpty(context.getInput("skip")) && !(count.toLowerCase()).equals("countonly"))
						url = url+"$skip="+encodeValue(FormatterContext.replace(context.getInput("skip"), " ", ""))+"&";
					if (!FormatterContext.isNullOrEmpty(context.getInput("top")) && !(count.toLowerCase()).equals("countonly"))
						url = url+"$top="+encodeValue(FormatterContext.replace(context.getInput("top"), " ", ""))+"&";
				}
				if (!FormatterContext.isNullOrEmpty(expand) && !(count.toLowerCase()).equals("countonly"))
					url = url+"$expand="+encodeValue(expand)+"&";
				/** Implementation of custom query options; defaults to "".*/
				if (!FormatterContext.isNullOrEmpty(context.getInput("customqueryoptions")))
				{
					String cqo = context.getInput("customqueryoptions");
					// Options are joined by "&", so an extra leading one would leave an empty
					// parameter.
					if (cqo.startsWith("&"))
						cqo = cqo.substring(1); //Strip the prepended "&", for parsing
					url = url+cqo;
				}
				// customurlparams are appended with no separator here, unlike the "?" used in the
				// other operations.
				if (!FormatterContext.isNullOrEmpty(context.getInput("customurlparams")))
					url = url+context.getInput("customurlparams");
	
				// With entityset Orders, filter and top 10 the result is
				// base/Orders?$filter=...&$top=10; if no option was added the URL ends in a bare
				// "?".
				if (url.endsWith("&"))
					url = url.substring(0, url.length()-1);
			}
		}
		return url;
	}

	/*
	 * URL-encodes a value
	 */
	private String encodeValue(String sParam) throws RSBException {
		// The codec setting 3 is used for both encoding and decoding so that decodeValue reverses
		// encodeValue.
		UrlCodec utility = new UrlCodec();
		utility.setFormat(3);
		utility.setDecodedData(sParam);
		utility.encode();
			
		sParam = FormatterContext.decodeBytes(utility.getEncodedData());			
		return sParam;
	} 
	
	private String decodeValue(String sParam) throws RSBException {
		// Used only to show the target URL in readable form in an error message.
		UrlCodec utility = new UrlCodec();
		utility.setFormat(3);
		utility.setEncodedData(sParam);
		utility.decode();
		sParam = FormatterContext.decodeBytes(utility.getDecodedData());			
		return sParam;
	} 

	/**
	 * Performs a GET at url and returns the body as text; throws if the request fails or the body
	 * is empty.
	 */
	private String httpGet(String url) throws RSBException {		
		String result = "";

		// The URL is set before the cookie and token steps because the authorization header below
		// is built from it.
		connection.setUrl(url);

		//Call connection.get
		try
		{

			String cookies = context.getInput("cookies"); /*cookie format*/
			if (!FormatterContext.isNullOrEmpty(cookies))
			{
				// Everything after "SPOIDCRL=" up to the end of the cookies input becomes that
				// cookie's value, including any cookies that follow it.
				int cookieStart = cookies.indexOf("SPOIDCRL=");
				if (cookieStart > -1)
					connection.addCookie("SPOIDCRL", cookies.substring(cookieStart + 9));
			}

			if (!FormatterContext.isNullOrEmpty(context.getInput("token")))
			{
				Hashtable headers = connection.getHeaders();
				// The authorization header is signed for this method and URL, so it is rebuilt on
				// every request.
				TokenProvider tp = TokenProvider.create(context);
				connection.setAuthScheme("PROPRIETARY");
				headers.put("Authorization", AuthHeaderBuilder.build(tp, "GET", url));
				connection.setHeaders(headers);
			}
			connection.get();
			
		} 
		catch (Exception e) 
		{
			// On failure the server's error body, if any, supplies a readable message; otherwise
			// the exception's own message is used.
			String body = connection.getResponseText();
			String error = "";
			
			if (!FormatterContext.isNullOrEmpty(body))
				error = extractError(body, connection.getContentType());
			
			if (!FormatterContext.isNullOrEmpty(body) && !error.equals(""))
				throw new ODataException(error);
			else
			{
				String msg = e.getMessage();				
				throw new ODataException(msg);
			}
		}
		
		// An explicit charset input overrides the connection's default decoding and is remembered
		// in the field.
		if (!FormatterContext.isNullOrEmpty(context.getInput("charset"))){
			result = FormatterContext.decodeBytes(connection.getResponseData(), context.getInput("charset"));
			charset = context.getInput("charset");
		}else 
			 result = FormatterContext.decodeBytes(connection.getResponseData());
			
		// An empty body counts as a failure for GET, so callers never receive an empty string.
		if (result == null || result.equals(""))
			throw new ODataException("Unable to get data from "+url);

		 return result;
	}

	/**
	 * Performs a POST of postdata to url and returns the response text; unlike httpGet it returns
	 * an empty body without throwing.
	 */
	private String httpPost(String url, String postdata) throws RSBException {
		String result = "";
			
		//Set token if provided
		try
		{			
			//Check for token		
			if (!FormatterContext.isNullOrEmpty(context.getInput("token")))
			{
				Hashtable headers = connection.getHeaders();
				TokenProvider tp = TokenProvider.create(context);
				// The token header is put in before the URL is set, since the signature depends
				// only on the url argument.
				connection.setAuthScheme("PROPRIETARY");
				headers.put("Authorization", AuthHeaderBuilder.build(tp, "POST", url));
				connection.setHeaders(headers);
			}

			//Set the URL
			connection.setUrl(url);

			//Assign the post data
			connection.setPostData(postdata);
			
			result = connection.post(url);
		}
		catch (Exception e) 
		{
			String body = connection.getResponseText();
			String error = "";
			
			if (!FormatterContext.isNullOrEmpty(body))
				error = extractError(body, connection.getContentType());
			
			if (!FormatterContext.isNullOrEmpty(body) && !error.equals(""))
				throw new ODataException(error);
			else
			{
				String msg = e.getMessage();				
				throw new ODataException(msg);
			}
		}
		
		// Without a charset input the text returned by post is kept as it is.
		if (!FormatterContext.isNullOrEmpty(context.getInput("charset"))) 
			 result = FormatterContext.decodeBytes(connection.getResponseData(), context.getInput("charset")); /*to convert in the target character set */

		return result;
	}

	/**
	 * Reads the message and inner message from an OData error body and returns "" when none is
	 * found.
	 */
	private String extractError(String errStream, String format)
	{
		String result = "";

		try
		{		
			XmlDocument xmlDoc;
			
			//The error is read as xml unless the content type is json
			if (FormatterContext.isNullOrEmpty(format) || !format.toLowerCase().contains("json"))
			{
				//We have xml
				xmlDoc = new XmlDocument();
				xmlDoc.config("ResolveXPathOnSet=true");
				xmlDoc.load(errStream);
				
				// The XML messages are appended in turn, so an inner message without an outer one
				// still yields text.
				if (xmlDoc.hasXPath("/error/message"))
				{
					xmlDoc.setXPath("/error/message");
					result += "Server reported error: "+
							FormatterContext.decodeXml(xmlDoc.getXText());
				}	

				if (xmlDoc.hasXPath("/error/innererror/message"))
				{
					xmlDoc.setXPath("/error/innererror/message");
					result += " Inner Exception: "+
							FormatterContext.decodeXml(xmlDoc.getXText());			
				}
			}
			else
			{
				JsonDocument jsonDoc = new JsonDocument();
				jsonDoc.load(errStream);
				
				// Pre-v4 JSON nests the text under odata.error/message/value; v4 puts it directly
				// under error/message.
				if (version < 4.0)
				{
					if (jsonDoc.hasXPath("/json/odata.error/message/value"))
					{
						jsonDoc.setXPath("/json/odata.error/message/value");
						result = "Server reported error: "+stripQuotes(FormatterContext.unescapeJson(jsonDoc.getXText()));
					
						// The inner value is preferred; the inner message is read only when no
						// value exists.
						if (jsonDoc.hasXPath("/json/odata.error/innererror/value"))
						{
							jsonDoc.setXPath("/json/odata.error/innererror/value");
							if (!FormatterContext.isNullOrEmpty(jsonDoc.getXText()))
								result += " Inner Exception: "+stripQuotes(FormatterContext.unescapeJson(jsonDoc.getXText()));
						}
						else
						{
							//Fall back to the inner error message
							if (jsonDoc.hasXPath("/json/odata.error/innererror/message"))
							{
								jsonDoc.setXPath("/json/odata.error/innererror/message");
								if (!FormatterContext.isNullOrEmpty(jsonDoc.getXText()))
									result += " Inner Exception: "+stripQuotes(FormatterContext.unescapeJson(jsonDoc.getXText()));
							}						
						}
					}
				}
				else
				{
					if (jsonDoc.hasXPath("/json/error/message"))
					{
						jsonDoc.setXPath("/json/error/message");
						result = "Server reported error: "+stripQuotes(FormatterContext.unescapeJson(jsonDoc.getXText()));
					
						if (jsonDoc.hasXPath("/json/error/innererror/value"))
						{
							jsonDoc.setXPath("/json/error/innererror/value");
							if (!FormatterContext.isNullOrEmpty(jsonDoc.getXText()))
								result += " Inner Exception: "+stripQuotes(FormatterContext.unescapeJson(jsonDoc.getXText()));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		return result;
	}

	/**
	 * Returns true when an attribute named null equals "true"; at a null attribute with another
	 * value it returns the flag as it stands, so null="false" alone gives false.
	 */
	protected boolean hasNullValue(XmlDocument xmlElementDoc)
	{
		boolean hasNull = false;

		for (int x = 0; x < xmlElementDoc.getAttrCount(); x++)
		{			
			String key = xmlElementDoc.getAttrName(x);

			if (key.equals("null"))
			{
				if (!xmlElementDoc.getAttrValue(x).equals("true"))
					return hasNull;
				hasNull = true;
			}

		}			
		return hasNull;	
	}

	/**
	 * Turns the parallel propertyname, propertyvalue and propertytype inputs into entries of
	 * properties or complexProperties; the three lists must have equal lengths.
	 */
	protected void parseProperties() throws RSBException {
		int propCount = context.getInputCount("propertyname");
		int valuesCount = context.getInputCount("propertyvalue");
		int propTypeCount = context.getInputCount("propertytype");

		if (propCount == valuesCount && valuesCount == propTypeCount)
		{
			for (int x = 0; x < propCount; x++)
			{
				ODataProperty object = new ODataProperty();
				
				String propName = context.getInput("propertyname", x);	
				String propType = context.getInput("propertytype", x);
				object.value = context.getInput("propertyvalue", x);	
			
				// Collection types go straight to properties, and a repeated name replaces the
				// earlier entry.
				if (propType.indexOf("#Collection(") == 0)
				{
					object.name = propName;	
					object.dataType = propType;
					properties.put(object.name, object);								
				}				
				else if (!(propType.indexOf("Edm.") == 0) && propName.indexOf(".") > 0)
				{
					// Everything before "Edm." is the complex type name with its trailing dot,
					// such as "NS.Address.".
					String nestedPropName = propType.substring(0, propType.indexOf("Edm."));					
					ComplexProperty nestedProp = new ComplexProperty();

					// When the name repeats the type prefix, that prefix is removed before the
					// name is split at its first dot.
					if (propName.startsWith(nestedPropName))						
					{
						propName = propName.substring(nestedPropName.length());
						object.name = propName.substring(propName.indexOf(".") + 1);
						nestedProp.name = propName.substring(0, propName.indexOf("."));
					}
					else
					{
						object.name = propName.substring(propName.indexOf(".") + 1);
						nestedProp.name = propName.substring(0, propName.indexOf("."));
					}
					
					object.dataType = propType.substring(propType.indexOf("Edm."));
					
					//Add to an existing complex property if there is one
					if (complexProperties.containsKey(nestedProp.name))
					{
						// Each complex property may set a given sub-property only once.
						if (((ComplexProperty)complexProperties.get(nestedProp.name)).subProperties.containsKey(object.name))
							throw new ODataException("Detected an attempt to insert an invalid Complex Type.");							
						else
							((ComplexProperty)complexProperties.get(nestedProp.name)).subProperties.put(object.name, object);								
					}
					else
					{
						// Dropping the dot before "Edm." turns "NS.Address.Edm.String" into
						// "NS.Address".
						nestedProp.dataType = propType.substring(0, propType.indexOf("Edm.") - 1);
						nestedProp.subProperties.put(object.name, object);
						complexProperties.put(nestedProp.name, nestedProp);
					}					
				}				
				else if (!(propType.indexOf("Edm.") == 0))
				{
					//Process as json
					if (format.equals("JSON"))
					{
						object.value = context.getInput("propertyvalue", x);	
					}

					object.name = propName;	
					// For a type such as "NS.Color.Edm.String" the stored type is "NS.Color"; the
					// raw value is later written unencoded.
					object.dataType = propType.substring(0, propType.indexOf(".Edm."));
					complexProperties.put(object.name, object);								
				}
				else
				{	

					object.name = context.getInput("propertyname", x);	
					object.dataType = context.getInput("propertytype", x);
					
					// Edm-typed names must be unique among the simple properties; repeating one,
					// even across calls on the same client, throws.
					if (properties.containsKey(object.name))
						throw new ODataException("Two properties cannot have the same name.");
					else
						properties.put(object.name, object);	
				}
			}
		}
		else
			throw new ODataException("The number of property names, "+
					"values, and types are not equal. "+propCount+valuesCount+propTypeCount);
	}

	/**
	 * Renders one property as a d:name element with m:type, choosing the value conversion by Edm
	 * type; unknown types throw.
	 */
	private String formatXmlProperty(ODataProperty p, String padding) throws RSBException
	{
	
		String result = "";
		//Validate data integrity, return converted string

		//Basic types are written as they are
		if (p.dataType.equals("Edm.String") || p.dataType.equals("Edm.Binary") || p.dataType.equals("Edm.Duration") ||
			p.dataType.equals("") || p.dataType.equals("Edm.Decimal") || p.dataType.equals("Edm.Double") || 
			p.dataType.equals("Edm.Single") || p.dataType.equals("Edm.Guid") || p.dataType.equals("Edm.Int16") ||
			p.dataType.equals("Edm.Int32") || p.dataType.equals("Edm.Int64") || p.dataType.equals("Edm.SByte") ||
			p.dataType.equals("Edm.Byte"))
				result = padding+"<d:"+p.name+" m:type=\""+p.dataType+"\">"+FormatterContext.encodeXml(p.value)+"</d:"+p.name+">\r\n";
		else if (p.value.equals(""))
			//Format as null
			result = padding+"<d:"+p.name+" m:null=\"true\"/>\r\n";
		else if (p.dataType.equals("Edm.Boolean"))
			//Format boolean
			result = padding+"<d:"+p.name+" m:type=\"Edm.Boolean\">"+FormatterContext.encodeXml(p.value.toLowerCase())+
				"</d:"+p.name+">\r\n";
		else if (p.dataType.equals("Edm.DateTime") || p.dataType.equals("Edm.DateTimeOffset"))
			//Format DateTime
			result = padding+"<d:"+p.name+" m:type=\""+p.dataType+"\">"+
				FormatterContext.encodeXml(formatDateTime(p.value))+"</d:"+p.name+">\r\n";		
		else if (p.dataType.equals("Edm.Date"))
			//Format Date
			result =  padding+"<d:"+p.name+" m:type=\""+p.dataType+"\">"+
				FormatterContext.encodeXml(formatDate(p.value))+"</d:"+p.name+">\r\n";
		else if (p.dataType.equals("Edm.Time") || p.dataType.equals("Edm.TimeOfDay"))
			//Format Time
			result = padding+"<d:"+p.name+" m:type=\""+p.dataType+"\">"+FormatterContext.encodeXml(formatTime(p.value))+
				"</d:"+p.name+">\r\n";
		else
			throw new ODataException("The type "+p.dataType+" is not a recognized type. "+
			"Please choose from the available types listed on "+(version >= 4.0 ? 
			"http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" :
			"http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));

		return result;
	}

	/**
	 * Renders one property as a quoted JSON member; every value, numbers and booleans included, is
	 * written as a JSON string.
	 */
	private String formatJsonProperty(ODataProperty p, String padding) throws RSBException
	{
	
		String result = "";
		//Validate data integrity, return converted string

		//Basic types are written as they are
		if (p.dataType.equals("Edm.String") || p.dataType.equals("Edm.Binary") || p.dataType.equals("Edm.Duration") ||
			p.dataType.equals("") || p.dataType.equals("Edm.Decimal") || p.dataType.equals("Edm.Double") || 
			p.dataType.equals("Edm.Single") || p.dataType.equals("Edm.Guid") || p.dataType.equals("Edm.Int16") ||
			p.dataType.equals("Edm.Int32") || p.dataType.equals("Edm.Int64") || p.dataType.equals("Edm.SByte") ||
			p.dataType.equals("Edm.Byte") || p.dataType.equals("Edm.Boolean"))
			result = padding+""+FormatterContext.jsonQuote(p.name)+": "+FormatterContext.jsonQuote(p.value)+"";
		else if (p.dataType.equals("Edm.DateTime") || p.dataType.equals("Edm.DateTimeOffset"))
			//Format DateTime
			result = padding+""+FormatterContext.jsonQuote(p.name)+": "+
				FormatterContext.jsonQuote(formatDateTime(p.value))+"";		
		else if (p.dataType.equals("Edm.Date"))
			//Format Date
			result =  padding+""+FormatterContext.jsonQuote(p.name)+": "+
					FormatterContext.jsonQuote(formatDate(p.value))+"";
		else if (p.dataType.equals("Edm.Time") || p.dataType.equals("Edm.TimeOfDay"))
			//Format Time
			result = padding+""+FormatterContext.jsonQuote(p.name)+": "+
					FormatterContext.jsonQuote(formatTime(p.value))+"";
		else
			throw new ODataException("The type "+p.dataType+" is not a recognized type. "+
			"Please choose from the available types listed on "+(version >= 4.0 ? 
			"http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" :
			"http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));

		return result;
	}

	/**
	 * A convenience method that strips the quotes from a given string. 
	 * @param input a String value
	 * @return a clean String with quotes stripped
	 */
	public String stripQuotes(String input)
	{
		// The length guard keeps a lone quote character unchanged; only a pair is removed, so
		// "\"x\"" becomes "x".
		if (input.startsWith("\"") && input.endsWith("\"") && input.length() > 1)
			input = input.substring(1,input.length()-1);
		return input;
	}

	protected String formatDateTime(String dateTime) throws RSBException {	
		// The pattern ends in zzz, so the zone is written as its short name.
		return FormatterContext.formatDate(dateTime, "", dateTimeFormat);
	}

	protected String formatDate(String dateTime) throws RSBException {	
		return FormatterContext.formatDate(dateTime, "", dateFormat);
	}

	protected String formatTime(String dateTime) throws RSBException {
		return FormatterContext.formatDate(dateTime, "", timeFormat);
	}

	private void setPayloadContentType() throws RSBException {
		// Any format other than JSON, including "", is sent as application/xml.
		if (format.equals("JSON"))
			connection.setContentType("application/json");
		else
			connection.setContentType("application/xml");
	}

	private void setAcceptHeader(Hashtable headers) throws RSBException {
		// Atom or an unset format asks for Atom, AtomPub service documents or XML; JSON asks for
		// full metadata on v4 and verbose JSON before it.
		if (format.equals("ATOM") || format.equals("XML") || format.equals(""))
			headers.put("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
		else
		{
			if (version >= 4.0)
				headers.put("accept", "application/json;odata.metadata=full");
			else
				headers.put("accept", "application/json;odata=verbose");
		}
	}

	private void setVersionHeader(Hashtable headers) throws RSBException {

		// Version 4.0 and above sends OData-MaxVersion 4.0; from 3.0 below 4.0 it sends
		// MaxDataServiceVersion 3.0; below 3.0 no version header is added.
		if (version >= 4.0)
		{
			headers.put("OData-MaxVersion", "4.0");
		}
		else if (version >= 3.0 && version < 4.0)
		{
			headers.put("MaxDataServiceVersion", getVersionString(version));
		}
	}
	
	public String getVersionString(double version)
	{
		// Maps to the major version: 3.5 gives "3.0", 2.0 gives "2.0", and anything below 2.0
		// gives "1.0".
		String result = "4.0";
		if (version >= 4.0)
			result = "4.0";
		else if (version >= 3.0 && version < 4.0)
			result = "3.0";
		else if (version >= 2.0 && version < 3.0)
			result = "2.0";
		else
			result = "1.0";				
				
		return result;
	}

	public void setAuthScheme(String scheme)
	{
		connection.setAuthScheme(scheme);
	}

	public void setHttpVersion(String httpVersion) throws RSBException
	{
		connection.setHttpVersion(httpVersion);
	}

	public void setRequestFlag(boolean enabled)
	{
		connection.setRequestFlag(enabled);
	}

	public void setContentType(String type)
	{
		connection.setContentType(type);
	}
	
	public void setUser(String user)
	{
		connection.setUser(user);
	}
	
	public void setPassword(String password)
	{
		connection.setPassword(password);
	}

	public String getServiceUrl() {
		return serviceUrl;
	}
	
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
	public void setVersion(String version) throws RSBException {
		// An empty value keeps the current version; text that does not parse gives 3.0.
		if (!FormatterContext.isNullOrEmpty(version))
			this.version = FormatterContext.toDouble(version, 3.0);
	}
	
	/**
	 * Only JSON or ATOM are accepted, ignoring case. The value is stored in upper case.
	 * Anything else keeps the current format.
	 */
	public void setFormat(String format) throws RSBException {
		if (format.toUpperCase().equals("JSON") ||
			format.toUpperCase().equals("ATOM") )
			this.format = format.toUpperCase();
	}
}
