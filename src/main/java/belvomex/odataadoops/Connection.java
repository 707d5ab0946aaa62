/*
 * Copies connection settings from the "_connection" row of the service context's item store onto a
 * request item, renaming each one to the attribute key that later script calls read.
 * getConnectionHashcode reads the stored connection object so operations can pass it along with
 * their requests. setupConnection copies most settings only when they are non-empty. It rejects
 * HTTPS URLs, auth schemes other than basic, digest or none, and a Kerberos SPN when the edition
 * flag is set. It also settles the OData version through a fallback chain and expands OAuth
 * parameters into one attribute each.
 */
package belvomex.odataadoops;

import ValdaLia.Edition;
import ValdaLia.ODataException;
import ValdaLia.DataRow;
import ValdaLia.ServiceContext;
import ValdaLia.FormatterContext;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;

/**
 * This class provides functionality that is common to all of the scripts that perform connections.
 */
public class Connection
{
	/**
	 * Returns the "connectionobject" value of the "_connection" row; ExecuteDelete puts it on each
	 * request item before calling table and column lookups, so those calls use the same
	 * connection.
	 */
	public static String getConnectionHashcode(RSBContext context) throws RSBException
	{
		return ((ServiceContext)context).getItemStore().getItem("_connection").getValue("connectionobject");
	}

	/**
   * Sets up the connection requested by the user.
   */
	public static void setupConnection(RSBContext context, RSBItem item) throws RSBException
	{
		// Read once into a local so the URL, auth scheme and Kerberos checks below all test the
		// same flag.
		boolean IsCommunityEdition = Edition.isFreeVersion;
		//Check the connection info.
		DataRow connInfo = ((ServiceContext)context).getItemStore().getItem("_connection");
		String communityEditionErrMsg = "The Community Edition of this software does not support security features like SSL, NTLM authentication, etc. Please purchase the full version to use these features.";
		// Stored as the literal strings "true" or "false", and set before any check can throw.
		item.setAttr("isCommunityEdition", IsCommunityEdition ? "true" : "false");
		//Process the URL.
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("url")) && FormatterContext.isNullOrEmpty(item.getAttr("url")))
		{
			// Runs only when the item has no url yet, so a url already on the item wins; the
			// connection URL is then written to both url and baseurl.
			item.setAttr("url", connInfo.getValue("url"));
			item.setAttr("baseurl", connInfo.getValue("url"));
			String checkUrl = connInfo.getValue("url").toLowerCase();
			if (IsCommunityEdition && checkUrl.startsWith("https://"))
			{
				throw new RSBException("CommunityEdition", communityEditionErrMsg);
			}
		}
		//Process the User/Password/AuthScheme combination.
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("password")))
		{
			item.setAttr("password", connInfo.getValue("password"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("user")))
		{
			item.setAttr("user", connInfo.getValue("user"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("authscheme")))
		{
			// The auth scheme is compared ignoring case; in the restricted edition any value other
			// than basic, digest or none throws.
			String toCheck = connInfo.getValue("authscheme");
			connInfo.getValue("user");
			item.setAttr("authscheme", connInfo.getValue("authscheme"));
			if (IsCommunityEdition)
			{
				//Disallow NTLM in Community edition.
				if (!toCheck.equalsIgnoreCase("basic") && !toCheck.equalsIgnoreCase("digest") && !toCheck.equalsIgnoreCase("none"))
				{
					throw new RSBException("CommunityEdition", communityEditionErrMsg);
				}
			}
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("useidurl")))
		{
			// Stores the inverse of useidurl, with false as the default passed to toBoolean:
			// useidurl "true" gives useprimarykeys "false".
			item.setAttr("useprimarykeys", "" + (!FormatterContext.toBoolean(connInfo.getValue("useidurl"), false)));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("kerberosspn")))
		{
			item.setAttr("kerberosspn", connInfo.getValue("kerberosspn"));
			if (IsCommunityEdition)
			{
				//Disallow Kerberos in Community Edition.
				throw new RSBException("CommunityEdition", communityEditionErrMsg);
			}
		}			
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("charset")))
		{
			item.setAttr("charset", connInfo.getValue("charset"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("dataformat")))
		{
			item.setAttr("format", connInfo.getValue("dataformat"));
		}
		// Version order: an explicit value other than AUTO (in any case) is used and also
		// persisted as the detected version; otherwise a previously persisted detected version is
		// used; otherwise "3.0". For example, "auto" is uppercased to "AUTO" and falls through to
		// the persisted value.
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("odataversion")) && !connInfo.getValue("odataversion").toUpperCase().equals("AUTO"))
		{
			item.setAttr("odataversion", connInfo.getValue("odataversion"));
			item.setAttr("_persist_detectedodataversion", connInfo.getValue("odataversion"));
		}
		else
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("_persist_detectedodataversion")))
		{
			item.setAttr("odataversion", connInfo.getValue("_persist_detectedodataversion"));
		}
		else
		{
			item.setAttr("odataversion", "3.0");
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthAccessToken")))
		{
			item.setAttr("token", connInfo.getValue("OAuthAccessToken"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthAccessTokenSecret")))
		{
			item.setAttr("token_secret", connInfo.getValue("OAuthAccessTokenSecret"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthClientID")))
		{
			item.setAttr("client_id", connInfo.getValue("OAuthClientID"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthClientSecret")))
		{
			item.setAttr("client_secret", connInfo.getValue("OAuthClientSecret"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthVersion")))
		{
			item.setAttr("version", connInfo.getValue("OAuthVersion"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthAuthorizationUrl")))
		{
			item.setAttr("authorize_url", connInfo.getValue("OAuthAuthorizationUrl"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthAccessTokenUrl")))
		{
			item.setAttr("access_token_url", connInfo.getValue("OAuthAccessTokenUrl"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthRequestTokenUrl")))
		{
			item.setAttr("request_token_url", connInfo.getValue("OAuthRequestTokenUrl"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("OAuthParams")))
		{			
			// Expects a comma-separated list of name=value pairs, split at the first "=". For
			// example, "scope=read,state=a=b" sets param:scope to "read" and param:state to "a=b".
			// A piece with no "=" or with "=" as its last character throws, so "scope=" is
			// rejected.
			String[] paramArr = FormatterContext.split(connInfo.getValue("OAuthParams"), ",");
			for (int i = 0; i < paramArr.length; i++)
			{
				if (paramArr[i].indexOf("=") == -1 || paramArr[i].indexOf("=") == (paramArr[i].length() - 1))
				{
					throw new ODataException("Invalid parameter. Please enter both a parameter name and value in the format paramname=value.");
				}
				String name = paramArr[i].substring(0, paramArr[i].indexOf("="));
				String value = paramArr[i].substring(paramArr[i].indexOf("=") + 1, paramArr[i].length());
				item.setAttr("param:" + name, value);
			}
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("FirewallServer")))
		{
			item.setAttr("firewall_server", connInfo.getValue("FirewallServer"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("FirewallType")))
		{
			item.setAttr("firewall_type", connInfo.getValue("FirewallType"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("FirewallUser")))
		{
			item.setAttr("firewall_user", connInfo.getValue("FirewallUser"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("FirewallPassword")))
		{
			item.setAttr("firewall_password", connInfo.getValue("FirewallPassword"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("FirewallPort")))
		{
			item.setAttr("firewall_port", connInfo.getValue("FirewallPort"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("ProxyServer")))
		{
			item.setAttr("proxy_server", connInfo.getValue("ProxyServer"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("ProxyUser")))
		{
			item.setAttr("proxy_user", connInfo.getValue("ProxyUser"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("ProxyPassword")))
		{
			item.setAttr("proxy_password", connInfo.getValue("ProxyPassword"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("ProxyPort")))
		{
			item.setAttr("proxy_port", connInfo.getValue("ProxyPort"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("ProxySSLType")))
		{
			item.setAttr("proxy_ssltype", connInfo.getValue("ProxySSLType"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("SSLCert")))
		{
			item.setAttr("sslcert", connInfo.getValue("sslcert"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("Timeout")))
		{
			item.setAttr("timeout", connInfo.getValue("timeout"));
		}
		//Set the values.
		int verbosity = 1;
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("verbosity")))
		{
			verbosity = FormatterContext.toInt(connInfo.getValue("verbosity"));
		}
		// Always written, defaulting to 1 when no verbosity is configured.
		item.setAttr("Verbosity", "" + verbosity);
		// The logfile is copied only when verbosity is above 1, so a logfile alone has no effect
		// at the default level.
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("logfile")) && verbosity > 1)
		{
			item.setAttr("Logfile", connInfo.getValue("logfile"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("recordtofile")))
		{
			item.setAttr("recordtofile", connInfo.getValue("recordtofile"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("UseEtags")))
		{
			item.setAttr("useetags", connInfo.getValue("useetags"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("CustomUrlParams")))
		{
			item.setAttr("customurlparams", connInfo.getValue("CustomUrlParams"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("CustomHeaders")))
		{
			item.setAttr("customheaders", connInfo.getValue("CustomHeaders"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("ContentType")))
		{
			item.setAttr("contenttype", connInfo.getValue("ContentType"));
		}
		// Overwrites the customheaders set above with the CSRF token and cookie lines first,
		// CRLF-separated, followed by any custom headers. For example, token T, cookie C and
		// headers H give "T\r\nC\r\nH".
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("_sapcsrftoken")) || !FormatterContext.isNullOrEmpty(connInfo.getValue("_sapcookie")))
		{
			String vals = "";
			if (!FormatterContext.isNullOrEmpty(connInfo.getValue("CustomHeaders")))
			{
				vals = connInfo.getValue("_sapcsrftoken") + "\r\n" + connInfo.getValue("_sapcookie") + "\r\n" + connInfo.getValue("CustomHeaders");
			}
			else
			{
				vals = connInfo.getValue("_sapcsrftoken") + "\r\n" + connInfo.getValue("_sapcookie");
			}
			item.setAttr("customheaders", vals);
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("collectionformat")))
		{
			item.setAttr("collectionformat", connInfo.getValue("collectionformat"));
		}
		if (!FormatterContext.isNullOrEmpty(connInfo.getValue("httptestfile")))
		{
			item.setAttr("__httptestfile", connInfo.getValue("httptestfile"));
		}
	}	
}
