/*
 * Wraps one javax.crypto Cipher for AES/CBC/PKCS5Padding with a given key and IV. It encrypts
 * unless a subclass passes another direction. doFinal runs the whole transform over a slice of
 * bytes in one call. A GeneralSecurityException from setup or from the transform is rethrown as a
 * ResponseException with code 0.
 */
package ValdaLia;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES in CBC mode with PKCS#7 padding, the only mode and padding the settings use. */
class AesEncryptor implements CipherTransform {
  private final Cipher cipher;

  AesEncryptor(byte[] key, byte[] iv, int mode, int padding) throws ResponseException {
    this(Cipher.ENCRYPT_MODE, key, iv, mode, padding);
  }

  /**
   * The key must be a length AES accepts (16, 24 or 32 bytes) and the IV 16 bytes, or init throws.
   */
  protected AesEncryptor(int direction, byte[] key, byte[] iv, int mode, int padding) throws ResponseException {
    try {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    } catch (GeneralSecurityException ex) {
      throw new ResponseException(0, ResponseException.describe(ex));
    }
  }

  public byte[] doFinal(byte[] data, int offset, int count) {
    try {
      return cipher.doFinal(data, offset, count);
    } catch (GeneralSecurityException ex) {
      throw new ResponseException(0, ResponseException.describe(ex));
    }
  }
}
