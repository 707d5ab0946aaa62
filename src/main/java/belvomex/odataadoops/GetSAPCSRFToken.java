/*
 * Fetches a CSRF token and session cookies with one GET request whose token header carries the
 * value "Fetch". The header name defaults to x-csrf-token and the URL defaults to the connection's
 * url attribute. The first response header whose name starts with the token header name becomes
 * the token, and all response cookies are folded into a single Cookie header line. Both results
 * are returned as outputs and stored on the _connection item as _sapcsrftoken and _sapcookie,
 * unless both are empty, in which case only success=False is output.
 */
package belvomex.odataadoops;

import ValdaLia.FormatterContext;
import ValdaLia.HttpConnection;
import ValdaLia.ItemAdapter;
import ValdaLia.DataRow;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.odata.RSBCallback;
import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;
import belvomex.odata.RSBOperation;

public class GetSAPCSRFToken extends Core implements RSBCallback, RSBOperation {
  RSBItem _connection;
  HttpConnection request = null;

  public void exec(RSBContext context) throws RSBException {
    String csrfToken = "";
    String cookie = "";
    String url = context.getInput("url");
    String tokenHeader = "";
    if (FormatterContext.isNullOrEmpty(context.getInput("tokenheader")))
      tokenHeader = "x-csrf-token";
    else
      tokenHeader = context.getInput("tokenheader");

    ((ItemAdapter)context.getInputItem()).setPersistent(true);

    // The connection is set up from the input item here, instead of through commonSetup.
    Connection.setupConnection(context, context.getInputItem());

    RSBLanguageService ls = (RSBLanguageService) context.getService("language.service");
    _connection = ls.getItem("_connection");
    RSBItem _query = ls.getItem("_query");

    if (FormatterContext.isNullOrEmpty(url))
      url = _connection.getAttr("url");

    // The HTTP connection is kept in a field, so its response headers and cookies stay reachable
    // after exec.
    request = new HttpConnection(context);

    request.setUrl(url);
    request.addCustomHeader(tokenHeader, "Fetch");
    request.get();

    Hashtable headers = request.getResponseHeaders();
    Hashtable cookies = request.getResponseCookies();

    // Set the token
    for (Enumeration en = headers.keys(); en.hasMoreElements() == true; ) {
      String n = (String)en.nextElement();
      // Matching is a case-insensitive prefix test and the first hit wins; the token is stored as
      // a complete header line, e.g. "x-csrf-token: abc".
      if (n.toLowerCase().startsWith(tokenHeader.toLowerCase())) {
        csrfToken = tokenHeader + ": " + headers.get(n).toString();
        break;
      }
    }

    // Parse the cookie and set it
    for (Enumeration en = cookies.keys(); en.hasMoreElements() == true; ) {
      String n = (String)en.nextElement();
      String cookieValue = cookies.get(n).toString();

      // Cookie attributes after the first ";" are dropped, e.g. "abc; path=/" keeps only "abc".
      int semi = cookieValue.indexOf(";");
      if (semi > -1)
        cookieValue = cookieValue.substring(0, semi);

      // The first cookie starts the line with "Cookie: " and later ones are joined with "; ",
      // giving "Cookie: a=1; b=2".
      if (!FormatterContext.isNullOrEmpty(cookie))
        cookie = cookie +"; "+ n +"="+ cookieValue;
      else
        cookie = cookie + "Cookie: "+ n +"="+ cookieValue;
    }

    // Return the fields and success status
    if (FormatterContext.isNullOrEmpty(csrfToken) && FormatterContext.isNullOrEmpty(cookie))
      context.setOutput("success", "False");
    else {
      context.setOutput("success", "True");
      context.setOutput("csrftoken", csrfToken);
      context.setOutput("cookie", cookie);

      _connection.setAttr("_sapcsrftoken", csrfToken);
      _connection.setAttr("_sapcookie", cookie);
    }

    // Exactly one item is pushed, whether the fetch succeeded or not.
    context.pushItem();

  }

  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info    desc='Returns a CSRF token and cookie for authentication to SAP.'>");
    sb.append("<input name='URL'          desc='The base URL of the SAP OData service.' />");
    sb.append("<output name='Success'     desc='Whether or not the request was successful.' />");
    sb.append("<output name='CSRFToken'   desc='The cross-site request forgery (CSRF) token to be set in the header for subsequent requests.' />");
    sb.append("<output name='Cookie'      desc='The SAP cookie to be set in the header for subsequent requests.' />");
    sb.append("</rsb:info>");

    return sb.toString();
  }

  public void fireItem(RSBItem _item) throws RSBException {
    DataRow row = ((ItemAdapter)_item).getRow();
    results.add(row);
  }
}
