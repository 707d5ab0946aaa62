package ValdaLia;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;

/**
 * The OAuth settings of a request: the access token and secret, the client id and secret, and
 * the OAuth version.
 */
public class TokenProvider {
  String token;
  String tokenSecret;
  String clientId;
  String clientSecret;
  String version;

  public static TokenProvider create(RSBContext context) throws RSBException {
    TokenProvider tp = new TokenProvider();
    tp.token = context.getInput("token");
    tp.tokenSecret = context.getInput("token_secret");
    tp.clientId = context.getInput("client_id");
    tp.clientSecret = context.getInput("client_secret");
    tp.version = context.getInput("version");
    return tp;
  }
}
