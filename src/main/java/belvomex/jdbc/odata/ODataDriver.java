/*
 * Implements a JDBC driver that recognizes URLs beginning, in any letter case, with one of two
 * prefixes, and registers itself with DriverManager when the class is loaded. connect copies the
 * caller's properties into a table with spaces stripped from the keys and the keys lowered, pushes
 * every known setting (or its default) onto a fresh InternalConnection, and then applies the
 * settings parsed from the URL text after the prefix. It then opens that connection and wraps it
 * in an ODataConnection. getPropertyInfo builds the same list of names the other way round: URL
 * values first, then caller values or defaults only for names still missing, returned sorted by
 * name. Exceptions raised while parsing the URL or opening a connection reach the caller as
 * DriverException carrying only the original message.
 */
package belvomex.jdbc.odata;

import ValdaLia.ConnectionStringParser;
import ValdaLia.DriverException;
import ValdaLia.InternalConnection;
import ValdaLia.LicenseManager;
import ValdaLia.Resources;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stateless apart from the two prefix constants, so the instance registered in the static block
 * and any other instance behave identically.
 */
public class ODataDriver implements Driver {

    /**
     * The URL is lowered before being compared with this prefix, so the prefix must stay all lower
     * case or no URL would ever match it; its length of 19 also decides where the settings text
     * begins.
     */
    private static final String vendorUrlPrefix = "jdbc:belvomex:odata";

    /**
     * Same rule as the other prefix; its length is 10, so for "jdbc:odata:Url=x" the settings text
     * starts at index 11. Neither prefix is a prefix of the other, so the order of the checks
     * cannot change which one matches.
     */
    private static final String odataUrlPrefix = "jdbc:odata";
    /**
     * Static block attempts to register the driver with DriverManager.
     */
    static {
        // Load the English resources
        Resources.setLanguage("en");
        try {
            // Any failure here is swallowed, so loading the class never fails because of
            // registration; the language is set first so it is already in place when registration
            // runs.
            DriverManager.registerDriver(new ODataDriver());
        } catch (Exception e) {
            // ignore
        }
    }

    public static String getRTK() {
        int[] licInfo = new int[1];
        String key = null;
        try {
            // The one-element array is passed as an output holder for the check; exceptions from
            // the check are swallowed.
            key = LicenseManager.checkMachineKey(14, new ODataDriver().getClass(),
                    licInfo);
        } catch (Exception e) {
            // ignore
        }
        // A null key and a failed check both give the empty string, so callers never receive null.
        return (key == null)? "" : key;
    }

    /**
     * Checks whether the given connection url is supported by this JDBC driver.
     * Returns true for urls starting with either of the driver's url prefixes
     * and false otherwise.
     * 
     * @param	url	A database URL of the form jdbc:subprotocol:subname.
     */
    public boolean acceptsURL(String url) throws SQLException { 
        // Null gives false, which also lets connect return null for it without a null check of its
        // own; only the start of the string is checked, so "jdbc:ODATA:..." is accepted too.
        return url == null? false :
                ((url.toLowerCase().startsWith(vendorUrlPrefix))
                        || (url.toLowerCase().startsWith(odataUrlPrefix)));
    }

    /**
     * Attempts to connect to a given database URL. The driver will establish and
     * return a Connection to the database if it can parse the connection url and
     * establish the database connection successfully. Otherwise, the driver will
     * return null. If the driver recognizes the subprotocol portion of the url
     * but cannot connect to the database specified by the URL, the driver should
     * throw a SQLException.
     * 
     * @param	url	The connection URL.
     * @return	The Connection object.
     * @exception	SQLException	if a connection could not be made to the 
     *										specified URL.
     */
    public Connection connect(String url) throws SQLException {
        // Delegates with an empty property set, so every setting comes from the URL or from the
        // defaults in the two-argument overload.
        return this.connect(url, new Properties());
    }

    /**
     * Establishes a connection to the given connection url using the given
     * parameters.
     * 
     * @param url The connection URL.
     * @param info The options and connection properties for the database.
     * @see	#connect(String)
     * @return	The Connection object.
     * @exception	SQLException	If a connection could not be made to the 
     *										specified URL.
     */
    public Connection connect(String url, Properties info)
            throws SQLException {
        // Returning null instead of throwing is what the Driver contract expects for a URL this
        // driver does not handle, so DriverManager can try other registered drivers.
        if (!acceptsURL(url))
            return null;

        String suffixUrl = "";
        // Cuts off the prefix plus one more character, whatever that character is, treating it as
        // the separator; "jdbc:belvomex:odata;Url=x" gives "Url=x". A URL that is exactly a prefix
        // fails the length test and leaves the settings text empty.
        if (url.toLowerCase().startsWith(vendorUrlPrefix)
                && url.length() > vendorUrlPrefix.length()) {
            suffixUrl = url.substring(vendorUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(odataUrlPrefix)
                && url.length() > odataUrlPrefix.length()) {
            suffixUrl = url.substring(odataUrlPrefix.length() + 1);
        }

        InternalConnection connectionObj;
        try {
            // A failure to create the internal connection is rewrapped with only its message, so
            // the original exception type is not visible to the caller.
            connectionObj = new InternalConnection();
        } catch (Exception e) {
            throw new DriverException(e.getMessage());
        }
        Properties tempProps = new Properties();
        // info must not be null here, because its key set is read directly; the single-argument
        // overload supplies an empty Properties instead.
        Iterator keysIterator = info.keySet().iterator();

        while (keysIterator.hasNext()) {
            // Keys are cast to String; this loop sits outside the try blocks, so whatever it
            // throws reaches the caller as is, not as DriverException.
            String key = (String) keysIterator.next();
            //we only want to have lowercase, no-space keys so that internally
            //properties are consistently retrieved
            tempProps.put(key.replace(" ", "").toLowerCase(), info.get(key));
        }

        try {
            // The full URL, prefix included, is stored, not just the settings text after it.
            connectionObj.connectionUrl = url;
            // Each line reads the normalized key and falls back to a default: AuthScheme falls
            // back to "NONE", the flags fall back to "false", "False" or "True", ODataVersion to
            // "AUTO", Verbosity to "1", and the rest to the empty string. Properties.getProperty
            // also returns the default when the stored value is not a String. These names and
            // defaults are repeated in getPropertyInfo, so a setting added or changed here has to
            // be changed there as well.
            connectionObj.setProperty("AuthScheme", tempProps.getProperty("authscheme", "NONE"));
            connectionObj.setProperty("AutoCache", tempProps.getProperty("autocache","false").toString());
            connectionObj.setProperty("CacheConnection", tempProps.getProperty("cacheconnection", ""));
            connectionObj.setProperty("CacheDriver", tempProps.getProperty("cachedriver", ""));
            connectionObj.setProperty("CacheLocation", tempProps.getProperty("cachelocation", ""));
            connectionObj.setProperty("CacheMetadata", tempProps.getProperty("cachemetadata","false").toString());
            connectionObj.setProperty("ContinueOnError", tempProps.getProperty("continueonerror","False").toString());
            connectionObj.setProperty("CustomHeaders", tempProps.getProperty("customheaders", ""));
            connectionObj.setProperty("CustomUrlParams", tempProps.getProperty("customurlparams", ""));
            connectionObj.setProperty("DataFormat", tempProps.getProperty("dataformat", ""));
            connectionObj.setProperty("FirewallPassword", tempProps.getProperty("firewallpassword", ""));
            connectionObj.setProperty("FirewallPort", tempProps.getProperty("firewallport", ""));
            connectionObj.setProperty("FirewallServer", tempProps.getProperty("firewallserver", ""));
            connectionObj.setProperty("FirewallType", tempProps.getProperty("firewalltype", ""));
            connectionObj.setProperty("FirewallUser", tempProps.getProperty("firewalluser", ""));
            connectionObj.setProperty("InitiateOAuth", tempProps.getProperty("initiateoauth","False").toString());
            connectionObj.setProperty("KerberosSPN", tempProps.getProperty("kerberosspn", ""));
            connectionObj.setProperty("Location", tempProps.getProperty("location", ""));
            connectionObj.setProperty("Logfile", tempProps.getProperty("logfile", ""));
            connectionObj.setProperty("OAuthAccessToken", tempProps.getProperty("oauthaccesstoken", ""));
            connectionObj.setProperty("OAuthAccessTokenSecret", tempProps.getProperty("oauthaccesstokensecret", ""));
            connectionObj.setProperty("OAuthAccessTokenURL", tempProps.getProperty("oauthaccesstokenurl", ""));
            connectionObj.setProperty("OAuthAuthorizationURL", tempProps.getProperty("oauthauthorizationurl", ""));
            connectionObj.setProperty("OAuthClientId", tempProps.getProperty("oauthclientid", ""));
            connectionObj.setProperty("OAuthClientSecret", tempProps.getProperty("oauthclientsecret", ""));
            connectionObj.setProperty("OAuthParams", tempProps.getProperty("oauthparams", ""));
            connectionObj.setProperty("OAuthRequestTokenURL", tempProps.getProperty("oauthrequesttokenurl", ""));
            connectionObj.setProperty("OAuthVersion", tempProps.getProperty("oauthversion", ""));
            connectionObj.setProperty("ODataVersion", tempProps.getProperty("odataversion", "AUTO"));
            connectionObj.setProperty("Offline", tempProps.getProperty("offline","false").toString());
            connectionObj.setProperty("Other", tempProps.getProperty("other", ""));
            connectionObj.setProperty("Password", tempProps.getProperty("password", ""));
            connectionObj.setProperty("ProxyAuthScheme", tempProps.getProperty("proxyauthscheme", ""));
            connectionObj.setProperty("ProxyAutoDetect", tempProps.getProperty("proxyautodetect","True").toString());
            connectionObj.setProperty("ProxyPassword", tempProps.getProperty("proxypassword", ""));
            connectionObj.setProperty("ProxyPort", tempProps.getProperty("proxyport", ""));
            connectionObj.setProperty("ProxyServer", tempProps.getProperty("proxyserver", ""));
            connectionObj.setProperty("ProxySSLType", tempProps.getProperty("proxyssltype", ""));
            connectionObj.setProperty("ProxyUser", tempProps.getProperty("proxyuser", ""));
            connectionObj.setProperty("PseudoColumns", tempProps.getProperty("pseudocolumns", ""));
            connectionObj.setProperty("QueryCache", tempProps.getProperty("querycache", ""));
            connectionObj.setProperty("Readonly", tempProps.getProperty("readonly","false").toString());
            // ODataStatement later reads this value back from the internal connection under the
            // name rtk and passes it to its license check.
            connectionObj.setProperty("RTK", tempProps.getProperty("rtk", ""));
            connectionObj.setProperty("SSLCert", tempProps.getProperty("sslcert", ""));
            connectionObj.setProperty("Tables", tempProps.getProperty("tables", ""));
            connectionObj.setProperty("Timeout", tempProps.getProperty("timeout", ""));
            connectionObj.setProperty("Url", tempProps.getProperty("url", ""));
            connectionObj.setProperty("UseEtags", tempProps.getProperty("useetags","True"));
            connectionObj.setProperty("UseIdUrl", tempProps.getProperty("useidurl","True"));
            connectionObj.setProperty("User", tempProps.getProperty("user", ""));
            connectionObj.setProperty("Verbosity", tempProps.getProperty("verbosity", "1"));
           
            // Settings from the URL are applied after all the property values above; their keys
            // lose only their spaces and keep their case, unlike the lowered keys used for the
            // properties, and their values are trimmed.
            Hashtable<String, String> parsedConfig = ConnectionStringParser.parse(suffixUrl);
            for (Enumeration configEnum = parsedConfig.keys();
                 configEnum.hasMoreElements();) {
                String key = (String) configEnum.nextElement();
                String val = parsedConfig.get(key).trim();
                connectionObj.setProperty(key.replace(" ", ""), val);
            }

            // The connection is opened before it is wrapped, so an ODataConnection is only
            // returned for a connection whose open call returned without an exception; any
            // exception in this block, parse errors included, becomes a DriverException with just
            // the message.
            connectionObj.open();
            return new ODataConnection(connectionObj);
        } catch (Exception e) {
            throw new DriverException(e.getMessage());
        }
    }

    /**
     * Retrieves the driver's major version number. 
     * 
     * @return Major version number as an integer
     */
    public int getMajorVersion() {
        // Both version numbers report 0.
        return 0;
    }

    /** Retrieves the driver's minor version number.
     * 
     * @return Minor version number as an integer.
     */
    public int getMinorVersion() {
        return 0;
    }

    /** Retrieves the connection-specific configuration properties for this driver.
     * 
     * @param url The URL of the database to which to connect.
     * @param props A proposed list of properties for the database connection.
     * @return An array of property info objects.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties props)
            throws SQLException {
        // A null property set is replaced so the lookups below can run without null checks; unlike
        // connect, a null set is accepted here.
        if (props == null)
            props = new Properties();

        // Extracts the settings text exactly as connect does, skipping the prefix and one
        // separator character.
        String suffixUrl = "";
        if (url.toLowerCase().startsWith(vendorUrlPrefix)
                && url.length() > vendorUrlPrefix.length()) {
            suffixUrl = url.substring(vendorUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(odataUrlPrefix)
                && url.length() > odataUrlPrefix.length()) {
            suffixUrl = url.substring(odataUrlPrefix.length() + 1);
        }

        // Stays empty when the URL does not start with either prefix, so the returned list then
        // holds only caller values and defaults.
        Hashtable<String, String> parsedConfig = new Hashtable<String, String>();
        // The prefixes are matched without regard to case, as in acceptsURL and connect.
        if (url != null && (url.toLowerCase().startsWith(odataUrlPrefix) || url.toLowerCase().startsWith(vendorUrlPrefix))) {
	        try {
                parsedConfig = ConnectionStringParser.parse(suffixUrl);
	        } catch (Exception e) {
                throw new DriverException(e.getMessage());
	        }
	    }

        // Holds the URL settings with spaces removed from the keys, in lower case. Defaults are only added for
        // names not already present, so URL values are never overwritten.
        Hashtable<String, String> localPropMap = new Hashtable<String, String>();
        Enumeration keysEnumeration = parsedConfig.keys();

        while (keysEnumeration.hasMoreElements()) {
            String key = (String) keysEnumeration.nextElement();
            String val = parsedConfig.get(key).trim();
            // Unlike connect, URL keys are lowered here as well, so the containsKey checks below
            // match URL settings whatever their case; for example "Time Out=30" is stored as
            // "timeout".
            localPropMap.put(key.replace(" ", "").toLowerCase(), val);
        }

        String localProp = "";
        String defaultVal = "";

        // Every block below follows the same order of precedence: a URL value is kept, otherwise
        // the caller's value, otherwise the default. With "Timeout=30" in the URL and timeout=60
        // in props, 30 is reported. The caller's properties are looked up only by the lowered
        // name, so a caller key written as "AuthScheme" or with spaces is not found here, although
        // connect would accept it.
        localProp = "AuthScheme";
        // The default used here has to match the one given to the same setting in connect, or the
        // reported value would differ from what a connection actually receives.
        defaultVal = props.getProperty(localProp.toLowerCase(), "NONE");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "AutoCache";
        defaultVal = props.getProperty(localProp.toLowerCase(), "false").toString();
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "CacheConnection";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "CacheDriver";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "CacheLocation";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "CacheMetadata";
        defaultVal = props.getProperty(localProp.toLowerCase(), "false").toString();
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "ContinueOnError";
        defaultVal = props.getProperty(localProp.toLowerCase(), "False").toString();
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "CustomHeaders";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "CustomUrlParams";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "DataFormat";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "FirewallPassword";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "FirewallPort";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "FirewallServer";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "FirewallType";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "FirewallUser";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "InitiateOAuth";
        defaultVal = props.getProperty(localProp.toLowerCase(), "False").toString();
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "KerberosSPN";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Location";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Logfile";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthAccessToken";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthAccessTokenSecret";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthAccessTokenURL";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthAuthorizationURL";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthClientId";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthClientSecret";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthParams";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthRequestTokenURL";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "OAuthVersion";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        // Matches the "AUTO" default that connect gives when neither the URL nor the properties
        // set the protocol version.
        localProp = "ODataVersion";
        defaultVal = props.getProperty(localProp.toLowerCase(), "AUTO");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Offline";
        defaultVal = props.getProperty(localProp.toLowerCase(), "false").toString();
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Other";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Password";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "ProxyAuthScheme";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        // One of the few settings whose default is "True"; UseEtags and UseIdUrl further down
        // share it, and all three match connect.
        localProp = "ProxyAutoDetect";
        defaultVal = props.getProperty(localProp.toLowerCase(), "True").toString();
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "ProxyPassword";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "ProxyPort";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "ProxyServer";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "ProxySSLType";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "ProxyUser";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "PseudoColumns";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "QueryCache";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Readonly";
        defaultVal = props.getProperty(localProp.toLowerCase(), "false").toString();
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        // Reported like any other setting; when nothing supplies it, the value is the empty
        // string, not the key from getRTK.
        localProp = "RTK";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "SSLCert";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Tables";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Timeout";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "Url";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "UseEtags";
        defaultVal = props.getProperty(localProp.toLowerCase(), "True");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "UseIdUrl";
        defaultVal = props.getProperty(localProp.toLowerCase(), "True");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        localProp = "User";
        defaultVal = props.getProperty(localProp.toLowerCase(), "");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }
        // The default is the string "1", not a number, because every reported value is kept as a
        // String.
        localProp = "Verbosity";
        defaultVal = props.getProperty(localProp.toLowerCase(), "1");
        if (!localPropMap.containsKey(localProp.toLowerCase())) {
            localPropMap.put(localProp.toLowerCase(), defaultVal);
        }

        // The keys are already lower case, so lowering them again does not change them; the list
        // exists only so the keys can be sorted.
        List<String> propKeys = new ArrayList<String>();
        Enumeration keys = localPropMap.keys();
        while (keys.hasMoreElements()) {
            String prop = (String) keys.nextElement();
            propKeys.add(prop.toLowerCase());
        }
        // Sorting gives a fixed alphabetical order, since Hashtable enumerates its keys in no
        // defined order; "authscheme" comes first and "verbosity" comes last.
        Collections.sort(propKeys);

        List<DriverPropertyInfo> dpis = new ArrayList<DriverPropertyInfo>();

        for (int i = 0; i < propKeys.size(); i++) {
            String key = propKeys.get(i);
            String value = localPropMap.get(key);
            // Only the reported name of the user and password entries gains a trailing space, so
            // "user" becomes "user "; the looked-up value is unchanged.
            if (key.equalsIgnoreCase("user")) {
                key += " ";
            } else if (key.equalsIgnoreCase("password")) {
                key += " ";
            }
            dpis.add(createPropertyInfo(key, value));
        }

        // Passing a zero-length array makes toArray allocate a correctly sized DriverPropertyInfo
        // array; with every default added above, the result is never empty.
        return dpis.toArray(new DriverPropertyInfo[0]);
    }

    /**
     * The value is set after construction, and description, required and choices keep the defaults
     * of DriverPropertyInfo, so no entry is ever marked as required.
     */
    private DriverPropertyInfo createPropertyInfo(String name, String value) {
        DriverPropertyInfo dpi = new DriverPropertyInfo(name, null);
        dpi.value = value;
        return dpi;
    }

    /** Returns whether the driver is JDBC-compliant.
     * 
     * @return True if the driver is compliant;false otherwise.
     */
    public boolean jdbcCompliant() {
        // Reports that the driver is not JDBC compliant.
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws, so callers cannot obtain a parent logger from this driver.
        throw new SQLFeatureNotSupportedException("The driver does not use java.util.logging.");
    }
}
