/*
 * Serves fixed script texts, grouped by catalog, to callers who look them up by name. A static
 * table maps each upper-cased catalog name to a table of upper-cased script names and their XML
 * text, and is filled once when the class loads. forCatalog or getDefault is the only way to get
 * an instance; it points the instance at the matching catalog table, and getScript, hasScript and
 * getScriptNames then read that table with case-insensitive lookup. An unknown catalog yields an
 * instance whose table is empty, so every lookup on it returns null.
 */
package ValdaLia;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.odata.RSBException;

/**
 * The raw-type suppression covers the untyped Enumeration used in getScriptNames.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ScriptLibrary {

  // Shared by all instances: keys are upper-cased catalog names, and values map upper-cased script
  // names to script text. forCatalog hands out these inner tables by reference, so libraries for
  // the same catalog read the same table.
  private static Hashtable<String, Hashtable<String, String>> catalogs = new Hashtable<String, Hashtable<String, String>>();

  static {
    // The local table is registered before it is filled; this works because catalogs stores the
    // reference, so the puts below land in the registered table.
    Hashtable<String, String> OData = new Hashtable<String, String>();
    // Upper-casing the key matches forCatalog, which upper-cases its argument before lookup, so
    // "odata" and "OData" both find this entry as "ODATA".
    catalogs.put("OData".toUpperCase(), OData);
    // Connection test script: it sets the operation name and the odata prefix on _input, then
    // calls the test-connection operation with _input. Script keys end in .RSD or .RSB and are
    // stored upper-case because getScript upper-cases the name it is given.
    OData.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\">" +
        "  </rsb:info>" +
        "    <rsb:set attr=\"_input.operationname\" value=\"odataListEntities\"/>" +
        "  <rsb:set attr=\"_input.prefix\" value=\"odata\"/>" +
        "  <rsb:call op=\"odataadoTestConnection\"  in=\"_input\">" +
        "  </rsb:call></rsb:script>");
    // Data table script with one nested script per method: GET calls the search operation, MERGE
    // the update, POST the insert and DELETE the delete, and each pushes what its call produces.
    // The info block lists the accepted inputs, with Table required and a wildcard input because
    // the fields vary by table; DirectUrl and InlineData are described as overriding the other
    // inputs.
    OData.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified OData service. Normally you do not use this table directly. It is used when you access data from custom lists.\">" +
        "    <attr name=\"Id\" desc=\"Name of the item being passed in.\" key=\"true\" />" +
        "    <input name=\"*\" desc=\"Input varies depending on the table.\" />" +
        "    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />" +
        "    <input name=\"Filter\" desc=\"An optional custom filter that can be used instead of the one generated from the query.\"/>" +
        "    <input name=\"QueryOptions\" desc=\"\"/>" +
        "    <input name=\"InlineColumns\" desc=\"In-line columns to return. In-line columns are entities associated with the row.\"/>" +
        "    <input name=\"InlineData\" desc=\"The content of the in-line data. If this parameter is set, the product will parse this data instead of getting data from the source.\"/>" +
        "    <input name=\"DirectUrl\" desc=\"A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL.\"/>" +
        "  </rsb:info>" +
        "  <rsb:script method=\"GET\">" +
        "    <rsb:call op=\"odataadoExecuteSearch\" in=\"_input\">" +
        "      <rsb:push/>" +
        "    </rsb:call>" +
        "  </rsb:script>" +
        "  <rsb:script method=\"MERGE\">" +
        "    <rsb:call op=\"odataadoExecuteUpdate\" input=\"_input\">" +
        "      <rsb:push />" +
        "    </rsb:call>" +
        "  </rsb:script>" +
        "  <rsb:script method=\"POST\">" +
        "    <rsb:call op=\"odataadoExecuteInsert\" input=\"_input\">" +
        "     <rsb:push />" +
        "    </rsb:call>" +
        "  </rsb:script>" +
        "  <rsb:script method=\"DELETE\">" +
        "    <rsb:call op=\"odataadoExecuteDelete\" input=\"_input\">" +
        "      <rsb:push />" +
        "    </rsb:call>" +
        "    </rsb:script></rsb:script>");
    // Column listing: TableName is copied from _input into global and the describe-entity
    // operation name is set there too, because the column call reads global, not _input. Each
    // returned column whose source type is Edm.Time has SystemDataType rewritten to time before it
    // is pushed, while other columns keep the value the operation gave.
    OData.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_tablecolumns\" description=\"This script lists the table columns.\">" +
        "      <attr name=\"ColumnName\" desc=\"The name of the column.\" />" +
        "    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />" +
        "    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />" +
        "    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />" +
        "    <attr name=\"Description\" desc=\"The description of the column.\" />" +
        "    <input name=\"TableName\" desc=\"The name of the table to describe.\" />" +
        "  </rsb:info>" +
        "  <rsb:set attr=\"global.TableName\" value=\"[_input.TableName]\" />" +
        "\t<rsb:set attr=\"global.operationname\" value=\"odataDescribeEntity\"/>" +
        "  <rsb:call op=\"odataadoGetColumns\" in=\"global\" output=\"column\" >" +
        "    <rsb:equals attr=\"column.other:DataSourceDataType\" value=\"Edm.Time\">" +
        "      <rsb:set attr=\"column.SystemDataType\" value=\"time\"/>" +
        "    </rsb:equals>" +
        "    <rsb:push item=column />" +
        "  </rsb:call></rsb:script>");
    // Table listing with two sources. When the connection has a Tables setting, that
    // comma-separated list is split and one row per entry is pushed with only TableName set; for
    // example "Customers,Orders" yields two rows. Otherwise the list-entities operation is called,
    // and each result's name, href and kind are copied into TableName, TableHref and TableKind.
    OData.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_tables\" description=\"This lists the available tables.\">" +
        "  <attr name=\"Id\" />" +
        "  <attr name=\"SchemaName\" />" +
        "  <attr name=\"CatalogName\" />" +
        "  <attr name=\"Type\" />" +
        "  <attr name=\"TableName\" desc=\"The name of the table.\" />" +
        "  </rsb:info>" +
        "    <rsb:check attr=\"_connection.Tables\">" +
        "    <rsb:enum list=\"[_connection.Tables]\" sep=\",\">" +
        "      <rsb:set attr=\"table.TableName\" value=\"[_value]\" />" +
        "      <rsb:push item=\"table\" />" +
        "    </rsb:enum>" +
        "    <rsb:else>" +
        "      <rsb:call op=\"odataadoListEntities\"  in=\"_input\">" +
        "        <rsb:set attr=\"table.TableName\" value=\"[name]\" />" +
        "        <rsb:set attr=\"table.TableHref\" value=\"[href]\" />" +
        "        <rsb:set attr=\"table.TableKind\" value=\"[kind]\" />" +
        "        <rsb:push item=\"table\" />" +
        "      </rsb:call>" +
        "    </rsb:else>" +
        "  </rsb:check></rsb:script>");
    // Views script holds only an info block declaring a TableName attribute; it sets no attributes
    // and makes no call.
    OData.put("SYS_VIEWS.RSD", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_views\" description=\"This lists the views (called TableName) available.\">" +
        "    <attr name=\"TableName\" desc=\"The name of the table.\" />" +
        "  </rsb:info></rsb:script>");
    // Create association: SourceTable and DestinationTable, when given, are copied to
    // SourceEntitySet and DestinationEntitySet on _input. The create-association operation name is
    // then set, and the generic execute-operation call runs and pushes its output as is.
    OData.put("CREATEASSOCIATION.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"CreateAssociation\" description=\"Creates an association between two entities. This will only work for tables that have in-line columns.\">" +
        "    <input name=\"SourceId\" description=\"The Id of the entity you are listing associations for.\" required=\"true\"/>" +
        "\t\t<input name=\"DestinationId\" description=\"The Id of the entity you are associating with the SourceId.\" required=\"true\"/>" +
        "    <input name=\"SourceTable\" description=\"The table where the SourceId is listed. For example, if the SourceId was from a table called Customers, enter: Customers.\" />" +
        "    <input name=\"DestinationTable\" description=\"The table where the DestinationId is listed. For example, if the DestinationId comes from a table called Orders, enter: Orders.\" required=\"true\"/>" +
        "\t\t    <output name=\"*\" description=\"Output will vary for each entity.\"/>" +
        "  </rsb:info>" +
        "\t\t<rsb:check attr=_input.SourceTable>" +
        "    <rsb:set attr=_input.SourceEntitySet  value=\"[_input.SourceTable]\" />" +
        "\t</rsb:check>" +
        "\t<rsb:check attr=_input.DestinationTable>" +
        "    <rsb:set attr=_input.DestinationEntitySet  value=\"[_input.DestinationTable]\" />" +
        "\t</rsb:check>" +
        "    <rsb:set attr=\"_input.operationname\" value=\"odataCreateAssociation\"/>" +
        "\t  <rsb:call op=\"odataadoExecuteOperation\" input=_input output=\"out\">" +
        "    <rsb:push item=out />" +
        "  </rsb:call></rsb:script>");
    // Access-token script: the inputs AuthToken, AuthSecret and CallbackUrl are copied, when set,
    // to token, secret_key and callback_url, and the operation name is set before the OAuth call.
    // The call's token and token_secret outputs are republished as OAuthAccessToken and
    // OAuthAccessTokenSecret, with a def fallback when absent, and the original two are unset so
    // each value appears once in the pushed row.
    OData.put("GETOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "\t<rsb:info title=\"GetOAuthAccessToken\" description=\"Gets the auth token used to authenticate to the service.\">" +
        "\t\t<input name=\"AuthMode\"           description=\"The type of authentication you are attempting. Use App for a Windows application, or Web for Web-based applications.\" default=\"APP\" />" +
        "     <input name=\"Verifier\"           description=\"A verifier returned by the service that must be input to return the access token. Needed only when using the Web auth mode. Obtained by navigating to the URL returned in GetOAuthAuthorizationUrl.\" />" +
        "     <input name=\"CallbackUrl\"        description=\"The URL the user will be redirected to after authorizing your application.\"  default=\"http://127.0.0.1/\" />" +
        "     <input name=\"Other_Options\"      description=\"Other options to control behavior of OAuth.\" />" +
        "     <!-- v1 -->" +
        "    <input name=\"Cert\"               description=\"Path for a personal certificate .pfx file. Only available for OAuth 1.0.\" />" +
        "     <input name=\"Cert_Password\"      description=\"Personal certificate password. Only available for OAuth 1.0.\" />" +
        "     <input name=\"AuthToken\"          description=\"The request token returned by navigating to the URL returned by OAuthGetUserAuthorizationURL. Available only for OAuth 1.0.\" />" +
        "     <input name=\"AuthSecret\"         description=\"The request secret key returned by OAuthGetUserAuthorizationURL. Available only for OAuth 1.0.\" />" +
        "     <input name=\"Sign_Method\"        description=\"The signature method used to calculate the signature for OAuth 1.0.\" values=\"HMAC-SHA1,PLAINTEXT\"  default=\"HMAC-SHA1\"/>" +
        "    <!-- end v1 -->" +
        "    <input name=\"Grant_Type\"         description=\"Authorization grant type. Only available for OAuth 2.0.\" values=\"Code,Password,Client,Refresh\" default=\"Code\"/>" +
        "     <input name=\"Post_Data\"          description=\"The post data to submit, if any.\" />" +
        "     <input name=\"Param:*\"            description=\"Other parameters may be defined in the format 'param:paramname'.\" />         " +
        "    <output name=\"OAuthAccessToken\"       description=\"The OAuth access token.\"/>" +
        "    <output name=\"OAuthAccessTokenSecret\" description=\"The OAuth access token secret.\"/>" +
        "    <output name=\"*\"                      description=\"Other outputs that may be returned by the data source.\"/>" +
        "\t</rsb:info>" +
        "\t\t  <rsb:set attr=\"operationname\" value=\"oauthGetAccessToken\"/>" +
        "    <rsb:check attr=\"AuthToken\">" +
        "    <rsb:set attr=\"_input.token\" value=\"[_input.AuthToken]\"/>" +
        "  </rsb:check>" +
        "    <rsb:check attr=\"AuthSecret\">" +
        "    <rsb:set attr=\"_input.secret_key\" value=\"[_input.AuthSecret]\"/>" +
        "  </rsb:check>" +
        "    <rsb:check attr=\"CallbackUrl\">" +
        "    <rsb:set attr=\"_input.callback_url\" value=\"[_input.CallbackUrl]\"/>" +
        "  </rsb:check>" +
        "  \t<rsb:call op=\"odataadoExecuteOAuth\" output=\"out\">" +
        "\t  <rsb:set attr=\"out.OAuthAccessToken\" value=\"[out.token | def('')]\"/>" +
        "    <rsb:set attr=\"out.OAuthAccessTokenSecret\" value=\"[out.token_secret | def('')]\"/>" +
        "    <rsb:unset attr=\"out.token\"/>" +
        "    <rsb:unset attr=\"out.token_secret\"/>" +
        "    \t\t<rsb:push item=out />" +
        "\t\t\t</rsb:call>" +
        "\t</rsb:script>");
    // Authorization-URL script mirrors the access-token script: CallbackURL is copied to
    // callback_url, and a different operation name is set for the same OAuth call. Here token and
    // token_secret become AuthToken and AuthSecret, matching the input names the access-token
    // script reads.
    OData.put("GETOAUTHAUTHORIZATIONURL.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "\t<rsb:info title=\"GetOAuthAuthorizationUrl\" description=\"Gets an authorization URL from the data source. The authorization URL can be used to generate a verifier required to obtain the OAuth token.\">" +
        "    <input name=\"CallbackURL\"        description=\"The URL the user will be redirected to after authorizing your application.\"  default=\"http://127.0.0.1/\" />" +
        "     <input name=\"Other_Options\"      description=\"Other options to control the behavior of OAuth.\" />" +
        "     <!-- v1 -->" +
        "    <input name=\"Cert\"               description=\"Path for a personal certificate .pfx file. Only available for OAuth 1.0.\" />" +
        "     <input name=\"Cert_Password\"      description=\"Personal certificate password. Only available for OAuth 1.0.\" />" +
        "     <input name=\"Sign_Method\"        description=\"The signature method used to calculate the signature for OAuth 1.0.\" values=\"HMAC-SHA1,PLAINTEXT\"  default=\"HMAC-SHA1\"/>" +
        "    <!-- end v1 -->" +
        "    <input name=\"Param:*\"            description=\"Other parameters may be defined in the format 'param:paramname'.\" />     " +
        "    <output name=\"AuthToken\"    description=\"The authorization token, passed into the GetOAuthAccessToken stored procedure.\"/>" +
        "    <output name=\"AuthSecret\"   description=\"The authorization secret token, passed into the GetOAuthAccessToken stored procedure.\"/>" +
        "    <output name=\"URL\"          description=\"The authorization URL. This URL will need to be navigated to so that the user can authorize your application to have access. A verifier may be returned when the CallbackURL is redirected to, which will be used in GetOAuthAccessToken.\"/>" +
        "    <output name=\"*\"            description=\"Other outputs that may be returned by the data source.\"/>" +
        "\t</rsb:info>" +
        "    <rsb:check attr=\"CallbackURL\">" +
        "    <rsb:set attr=\"_input.callback_url\" value=\"[_input.CallbackURL]\"/>" +
        "  </rsb:check>" +
        "\t\t  <rsb:set attr=\"operationname\" value=\"oauthGetUserAuthorizationURL\"/>" +
        "  \t<rsb:call op=\"odataadoExecuteOAuth\" output=\"out\">" +
        "\t  <rsb:set attr=\"out.AuthToken\"  value=\"[out.token | def('')]\"/>" +
        "    <rsb:set attr=\"out.AuthSecret\" value=\"[out.token_secret | def('')]\"/>" +
        "    <rsb:unset attr=\"out.token\"/>" +
        "    <rsb:unset attr=\"out.token_secret\"/>" +
        "    \t\t<rsb:push item=out />" +
        "\t\t\t</rsb:call>" +
        "\t</rsb:script>");
    // CSRF token script copies no inputs and sets no operation name; it calls its dedicated token
    // operation and pushes the output row unchanged. The info block lists URL and TokenHeader
    // inputs, the latter defaulting to x-csrf-token, and Success, CSRFToken and Cookie outputs.
    OData.put("GETSAPCSRFTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"GetSAPCSRFToken\"  description=\"Returns a CSRF token and cookie for authentication to SAP.\">" +
        "    <input name=\"URL\"          description=\"The base URL of the SAP OData service.\" />" +
        "     <input name=\"TokenHeader\"  description=\"The name of the HTTP header for the SAP CSRF token.\" default=\"x-csrf-token\" />     " +
        "    <output name=\"Success\"     description=\"Whether or not the request was successful.\" />" +
        "     <output name=\"CSRFToken\"   description=\"The Cross-Site Request Forgery token to be set in the header for subsequent requests.\" />" +
        "     <output name=\"Cookie\"      description=\"The SAP cookie to be set in the header for subsequent requests.\" />" +
        "      </rsb:info>" +
        "  <rsb:call op=\"odataadoGetSAPCSRFToken\" output=\"out\">" +
        "    <rsb:push item=out />" +
        "  </rsb:call>" +
        "  </rsb:script>");
    // List associations: the same SourceTable and DestinationTable copying as the create script,
    // followed by the list-associations operation name and the execute-operation call. Each output
    // is mapped from out to data with the pattern * = links:*, and data is pushed instead of out.
    OData.put("LISTASSOCIATIONS.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"ListAssociations\" description=\"Lists associations for a given entity Id. This will only work for tables that have in-line columns.\">" +
        "    <input name=\"SourceId\" description=\"The Id of the entity you are listing associations for.\" required=\"true\"/>" +
        "    <input name=\"SourceTable\" description=\"The table where the entity comes from that you are listing entities for. For example, if the SourceId was from a table called Customers, set this parameter to: Customers.\"/>" +
        "    <input name=\"DestinationTable\" description=\"The table you are looking for associations with. For example, if you are looking for associations with the Orders table, set this parameter to: Orders.\" required=\"true\"/>" +
        "\t\t    <output name=\"*\" description=\"Output will vary for each entity.\"/>" +
        "  </rsb:info>" +
        "\t<rsb:check attr=_input.SourceTable>" +
        "    <rsb:set attr=_input.SourceEntitySet  value=\"[_input.SourceTable]\" />" +
        "\t</rsb:check>" +
        "\t<rsb:check attr=_input.DestinationTable>" +
        "    <rsb:set attr=_input.DestinationEntitySet  value=\"[_input.DestinationTable]\" />" +
        "\t</rsb:check>" +
        "  <rsb:set attr=\"_input.operationname\" value=\"odataListAssociations\"/>" +
        "\t  <rsb:call op=\"odataadoExecuteOperation\" input=_input output=\"out\">" +
        "    <rsb:map from=\"out\" to=\"data\" map=\"* = links:*\"/>" +
        "    <rsb:push item=data />" +
        "  </rsb:call></rsb:script>");
    // Remove association sets only the operation name before the execute-operation call, with no
    // table-name copying, and pushes the output as is.
    OData.put("REMOVEASSOCIATION.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"RemoveAssociation\" description=\"Removes an association between two entities. This will only work for tables that have in-line columns.\">" +
        "    <input name=\"SourceId\" description=\"The Id of the entity you are removing an association from.\" required=\"true\"/>" +
        "\t\t<input name=\"DestinationId\" description=\"The Id of the entity you are removing as an association.\" required=\"true\"/>" +
        "\t    <output name=\"*\" description=\"Output will vary for each entity.\"/>" +
        "  </rsb:info>" +
        "\t  <rsb:set attr=\"_input.operationname\" value=\"odataRemoveAssociation\"/>" +
        "    <rsb:call op=\"odataadoExecuteOperation\" input=_input output=\"out\">" +
        "    <rsb:push item=out />" +
        "  </rsb:call></rsb:script>");
    // Search script builds its whole call input in global rather than passing _input: the Url
    // input becomes global.url, urltype is set to direct, and each connection setting that is
    // present is copied under a lower-case or underscore name, such as FirewallServer to
    // firewall_server and ProxyPort to proxy_port. Absent settings are simply not set. Output goes
    // through a map with * = properties:* into data, which is pushed.
    OData.put("SEARCH.RSB", "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"Search\" description=\"Searches OData using the given URL.\">" +
        "    <input name=\"Url\" description=\"Full URL to use while searching OData.\" required=\"true\"/>" +
        "\t\t    <output name=\"*\" description=\"Output will vary for each entity.\"/>" +
        "  </rsb:info>" +
        "  <rsb:set attr=global.url  value=\"[_input.url]\" />" +
        "\t  <rsb:set attr=global.urltype  value=\"direct\" />" +
        "\t\t\t<rsb:check attr=_connection.user>" +
        "    <rsb:set attr=global.user  value=\"[_connection.user]\" />" +
        "\t</rsb:check>" +
        "\t<rsb:check attr=_connection.password>" +
        "    <rsb:set attr=global.password  value=\"[_connection.password]\" />" +
        "\t</rsb:check>" +
        "\t<rsb:check attr=_connection.authscheme>" +
        "    <rsb:set attr=global.authscheme  value=\"[_connection.authscheme]\" />" +
        "\t</rsb:check>" +
        "  <rsb:check attr=_connection.kerberosspn>" +
        "    <rsb:set attr=global.kerberosspn  value=\"[_connection.kerberosspn]\" />" +
        "  </rsb:check>" +
        "\t<rsb:check attr=_connection.charset>" +
        "\t  <rsb:set attr=global.charset value=[_connection.charset] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.FirewallServer>" +
        "\t  <rsb:set attr=global.firewall_server value=[_connection.FirewallServer] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.FirewallType>" +
        "\t  <rsb:set attr=global.firewall_type value=[_connection.FirewallType] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.FirewallUser>" +
        "\t  <rsb:set attr=global.firewall_user value=[_connection.FirewallUser] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.FirewallPassword>" +
        "\t  <rsb:set attr=global.firewall_password value=[_connection.FirewallPassword] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.FirewallPort>" +
        "\t  <rsb:set attr=global.firewall_port value=[_connection.FirewallPort] />" +
        "\t</rsb:check>" +
        "\t<rsb:check attr=_connection.ProxyServer>" +
        "\t  <rsb:set attr=global.proxy_server value=[_connection.ProxyServer] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.ProxyUser>" +
        "\t  <rsb:set attr=global.proxy_user value=[_connection.ProxyUser] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.ProxyPassword>" +
        "\t  <rsb:set attr=global.proxy_password value=[_connection.ProxyPassword] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.ProxyPort>" +
        "\t  <rsb:set attr=global.proxy_port value=[_connection.ProxyPort] />" +
        "\t</rsb:check>" +
        "\t\t<rsb:check attr=_connection.SSLCert>" +
        "\t  <rsb:set attr=global.sslcert value=[_connection.SSLCert] />" +
        "\t</rsb:check>" +
        "    <rsb:check attr=_connection.Logfile>" +
        "    <rsb:set attr=global.logfile value=\"[_connection.Logfile]\" />" +
        "  </rsb:check>" +
        "    <rsb:check attr=_connection.RecordToFile>" +
        "    <rsb:set attr=global.recordtofile value=[_connection.recordtofile] />" +
        "  </rsb:check>" +
        "\t  <rsb:call op=\"odataSearch\" input=global output=\"out\">" +
        "    <rsb:map from=\"out\" to=\"data\" map=\"* = properties:*\"/>" +
        "    <rsb:push item=data />" +
        "  </rsb:call></rsb:script>");
  }

  // Private so that instances come only from forCatalog and getDefault, which choose the scripts
  // table.
  private ScriptLibrary() {
  }

  // Starts empty and is replaced by the shared catalog table in forCatalog; it stays empty for an
  // unknown catalog. Because the replacement is the shared table itself, any change to it would
  // reach every library of that catalog.
  private Hashtable<String, String> scripts = new Hashtable<String, String>();

  // Returns the script text for a name looked up case-insensitively, or null for a null, empty or
  // unknown name. For example "sys_tables.rsd" upper-cases to "SYS_TABLES.RSD", which the OData
  // catalog holds.
  public String getScript(String name) {

    String result = null;

    // This guard keeps toUpperCase from being called on null.
    if (name == null || name.length() <= 0) {
      return result;
    }

    // Every stored key is upper-case, so the name must be upper-cased to match; a mixed-case name
    // would never be found.
    String upperName = name.toUpperCase();
    if(this.scripts.containsKey(upperName)) {
      result = this.scripts.get(upperName);
    }

    return result;

  }

  // True exactly when getScript finds text, so null or empty names give false.
  public boolean hasScript(String name) {
    return getScript(name) != null;
  }

  // Copies the current table's keys into an array sized to the table, in Hashtable enumeration
  // order, which is not defined. An empty library gives a zero-length array. For the OData catalog
  // the names come back upper-case, such as SEARCH.RSB.
  public String[] getScriptNames() {
    Enumeration enumeration = this.scripts.keys();
    String[] result = new String[this.scripts.size()];
    int i = 0;
    while (enumeration.hasMoreElements()) {
      result[i++] = (String)enumeration.nextElement();
    }
    return result;
  }

  // Shortcut for the OData catalog; forCatalog upper-cases the name to ODATA.
  public static ScriptLibrary getDefault() throws RSBException {
    return forCatalog("OData");
  }

  // Creates a new library for the catalog name, matched case-insensitively. The name must not be
  // null because it is upper-cased first. A known catalog's table is shared rather than copied,
  // and an unknown one leaves the library empty instead of failing, so callers must check
  // getScript for null.
  public static ScriptLibrary forCatalog(String catalog) throws RSBException {
    String catalogUpper = catalog.toUpperCase();
    ScriptLibrary library = new ScriptLibrary();
    if (catalogs.containsKey(catalogUpper)) {
      // The instance points at the shared table itself.
      library.scripts = catalogs.get(catalogUpper);
    }
    return library;
  }

}
