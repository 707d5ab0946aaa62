/*
 * Creates an elliptic-curve key pair sized by the inherited keySize, copies key state between
 * instances, and gives the key size in whole bytes.
 */
package ValdaLia;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/** Generates an EC key pair of keySize bits. */
abstract class KeyGeneratorBase extends KeyPairHolder {
  protected int keyType = 0;

  protected void initialize() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(keySize);
    KeyPair pair = generator.generateKeyPair();
    privateKey = pair.getPrivate();
    publicKey = pair.getPublic();
  }

  /**
   * dest gets the same key objects, not copies.
   */
  protected void copyTo(KeyGeneratorBase dest) {
    dest.keyType = keyType;
    dest.keySize = keySize;
    dest.privateKey = privateKey;
    dest.publicKey = publicKey;
  }

  public int getBlockSize() {
    // Rounds bits up to whole bytes: 256 gives (256 + 7) / 8 = 32, and 521 gives 66.
    return (keySize + 7) / 8;
  }
}
