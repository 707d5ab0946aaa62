/*
 * Digests bytes with a MessageDigest algorithm chosen by name, such as "SHA-256"; an unknown name
 * throws ResponseException with code 0.
 */
package ValdaLia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtil {
  public static byte[] digest(String algorithm, byte[] data) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (NoSuchAlgorithmException ex) {
      throw new ResponseException(0, ResponseException.describe(ex));
    }
  }
}
