/*
 * Builds an Authorization header value from a TokenProvider's version, token and secrets. For
 * OAuth 1.0 it gathers the protocol parameters and merges in the URL's query parameters, which are
 * decoded and then encoded again. It sorts them, signs the base string and lists only the oauth_
 * entries in the header.
 */
package ValdaLia;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Authorization header of one request. OAuth 1.0 signs the method, the URL and its query
 * with HMAC-SHA1 (RFC 5849); any other version sends the token as a bearer token.
 */
public class AuthHeaderBuilder {
  public static String build(TokenProvider tp, String httpMethod, String url) throws Exception {
    // Any version other than exactly "1.0", null included, takes the bearer path.
    if (!"1.0".equals(tp.version))
      return "Bearer " + tp.token;

    Vector oauth = new Vector();
    oauth.add("oauth_consumer_key=" + FormatterContext.urlEncode(tp.clientId));
    oauth.add("oauth_nonce=" + Long.toHexString(new SecureRandom().nextLong()));
    oauth.add("oauth_signature_method=HMAC-SHA1");
    oauth.add("oauth_timestamp=" + System.currentTimeMillis() / 1000);
    oauth.add("oauth_token=" + FormatterContext.urlEncode(tp.token));
    oauth.add("oauth_version=1.0");

    // This is a copy, so query parameters are signed but never appear in the header.
    Vector params = new Vector(oauth);
    String base = url;
    if (url.indexOf('?') >= 0) {
      base = url.substring(0, url.indexOf('?'));
      String[] query = FormatterContext.split(url.substring(url.indexOf('?') + 1), "&");
      for (int i = 0; i < query.length; i++) {
        if (query[i].length() == 0)
          continue;
        // Appending "=" gives a bare key an empty value: "flag" splits into "flag" and "".
        String[] pair = (query[i] + "=").split("=", -1);
        params.add(FormatterContext.urlEncode(decode(pair[0])) + "=" + FormatterContext.urlEncode(decode(pair[1])));
      }
    }
    // By encoded name, then value (RFC 5849 3.4.1.3.2): "a1=" must not come before "a=".
    params.sort(Comparator.comparing((String p) -> p.substring(0, p.indexOf('='))).thenComparing(p -> p.substring(p.indexOf('=') + 1)));
    // The base string joins three parts with "&": the upper-case method, the encoded URL without
    // its query, and the encoded, joined parameters.
    String text = httpMethod.toUpperCase() + "&" + FormatterContext.urlEncode(base) + "&"
        + FormatterContext.urlEncode(String.join("&", params));
    // The signing key joins the encoded client secret and the encoded token secret with "&".
    String key = FormatterContext.urlEncode(tp.clientSecret) + "&" + FormatterContext.urlEncode(tp.tokenSecret);
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    oauth.add("oauth_signature=" + FormatterContext.urlEncode(
        Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))));

    String header = "";
    for (int i = 0; i < oauth.size(); i++) {
      String[] pair = ((String) oauth.get(i)).split("=", 2);
      // Each oauth entry becomes name="value", with the value already encoded; entries are
      // separated by a comma and a space.
      header += (i > 0 ? ", " : "") + pair[0] + "=\"" + pair[1] + "\"";
    }
    return "OAuth " + header;
  }

  /**
   * Percent-decodes a query name or value so that every parameter is encoded the same way
   * afterwards.
   */
  private static String decode(String s) {
    UrlCodec codec = new UrlCodec();
    codec.setEncodedData(s);
    codec.decode();
    return FormatterContext.decodeBytes(codec.getDecodedData());
  }
}
