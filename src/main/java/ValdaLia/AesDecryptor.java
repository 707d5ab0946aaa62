/*
 * Sets up the shared AES cipher in decrypt direction by passing Cipher.DECRYPT_MODE to the parent
 * constructor.
 */
package ValdaLia;

import javax.crypto.Cipher;

class AesDecryptor extends AesEncryptor {
  AesDecryptor(byte[] key, byte[] iv, int mode, int padding) throws ResponseException {
    super(Cipher.DECRYPT_MODE, key, iv, mode, padding);
  }
}
