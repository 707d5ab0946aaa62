// Stand-in for the host engine's own sign-in operations, oauthGetUserAuthorizationURL and
// oauthGetAccessToken: the OAuth 2.0 exchange done simply with the JDK.
package belvomex.odata;

import ValdaLia.ItemAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both operations reject version 1.0 and build form pairs with pair, which drops empty values and
 * URL-encodes the rest, adding one pair per param:name input. GetUserAuthorizationURL appends
 * these to authorize_url. GetAccessToken posts them, and any grant_type other than password,
 * client or refresh, including none, sends authorization_code. A status of 400 or more is thrown
 * as an RSBException. In a JSON reply, every "name": value pair the regex finds, at any depth,
 * becomes oauth:name; a form reply is split on & and =.
 */
public class OAuthOperations {
  private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

  // The authorization URL (oauth:url) the user opens to grant access.
  public static class GetUserAuthorizationURL implements RSBOperation {
    @Override
    public void exec(RSBContext context) throws RSBException {
      checkVersion(context);
      String url = context.getInput("authorize_url");
      context.setOutput("oauth:url", url + (url.contains("?") ? "&" : "?") + "response_type=code"
          + pair("client_id", context.getInput("client_id")) + pair("redirect_uri", callback(context)) + params(context));
      context.pushItem();
    }

    @Override
    public String info() {
      return "<rsb:info desc='Returns the URL where the user grants access.'><input name='callback_url' default='http://127.0.0.1/' /></rsb:info>";
    }
  }

  // Posts the grant to the access token URL; the response's values come back as oauth:*, the
  // access token as oauth:token.
  public static class GetAccessToken implements RSBOperation {
    @Override
    public void exec(RSBContext context) throws RSBException {
      checkVersion(context);
      String grant = context.getInput("grant_type").toLowerCase();
      String body;
      if (grant.equals("password")) {
        body = "grant_type=password" + pair("username", context.getInput("user")) + pair("password", context.getInput("password"));
      } else if (grant.equals("client")) {
        body = "grant_type=client_credentials";
      } else if (grant.equals("refresh")) {
        body = "grant_type=refresh_token" + pair("refresh_token", context.getInput("token"));
      } else {
        body = "grant_type=authorization_code" + pair("code", context.getInput("verifier")) + pair("redirect_uri", callback(context));
      }
      body += pair("client_id", context.getInput("client_id")) + pair("client_secret", context.getInput("client_secret")) + params(context);
      String response = post(context.getInput("access_token_url"), body);
      if (response.trim().startsWith("{")) {
        Matcher m = JSON_PAIR.matcher(response);
        while (m.find()) {
          String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
          context.setOutput("oauth:" + m.group(1), value);
        }
      } else {
        for (String p : response.trim().split("&")) {
          int eq = p.indexOf('=');
          if (eq > 0) {
            context.setOutput("oauth:" + p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
          }
        }
      }
      context.setOutput("oauth:token", context.getOutputItem().getAttr("oauth:access_token"));
      context.pushItem();
    }

    @Override
    public String info() {
      return "<rsb:info desc='Gets an access token.'><input name='grant_type' default='Code' /><input name='callback_url' default='http://127.0.0.1/' /></rsb:info>";
    }
  }

  private static void checkVersion(RSBContext context) throws RSBException {
    if (context.getInput("version").equals("1.0")) {
      throw new RSBException("NotSupported", "OAuth 1.0 is not supported by this host.");
    }
  }

  // The host applies no info() defaults, so the declared callback_url default is taken here.
  private static String callback(RSBContext context) {
    String url = context.getInput("callback_url");
    return url.length() == 0 ? "http://127.0.0.1/" : url;
  }

  private static String pair(String name, String value) {
    return value.length() == 0 ? "" : "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  // The param:name inputs, passed on as name=value.
  private static String params(RSBContext context) {
    StringBuilder sb = new StringBuilder();
    Vector names = ((ItemAdapter) context.getInputItem()).getRow().getNames("param:*");
    for (Object name : names) {
      sb.append(pair(((String) name).substring(6), context.getInput((String) name)));
    }
    return sb.toString();
  }

  private static String post(String url, String body) throws RSBException {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.setRequestProperty("Accept", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int status = c.getResponseCode();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
        if (in != null) {
          in.transferTo(text);
        }
      }
      if (status >= 400) {
        throw new RSBException(String.valueOf(status), text.toString(StandardCharsets.UTF_8));
      }
      return text.toString(StandardCharsets.UTF_8);
    } catch (java.io.IOException e) {
      throw new RSBException("500", e.getMessage());
    }
  }
}
