/*
 * Holds a private key, a public key and a key size for subclasses, which must report a block size,
 * and provides a helper that obtains a KeyFactory with or without a named provider.
 */
package ValdaLia;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class KeyPairHolder {
  protected PrivateKey privateKey = null;
  protected PublicKey publicKey = null;
  protected int keySize = 0;

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public int getKeySize() {
    return keySize;
  }

  public abstract int getBlockSize();

  protected static KeyFactory getKeyFactory(String algorithm, String providerName) throws Exception {
    KeyFactory result;
    // A null or empty provider name falls back to the provider lookup that takes only the
    // algorithm.
    if (providerName == null || providerName.length() <= 0) {
      result = KeyFactory.getInstance(algorithm);
    } else {
      result = KeyFactory.getInstance(algorithm, providerName);
    }
    return result;
  }
}
