/*
 * Turns the stored RSA components into JDK private and public keys, then derives the block size in
 * bytes from the modulus bit length.
 */
package ValdaLia;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/** RSA key components; coefficient is primeQ^-1 mod primeP. */
class RsaKey extends KeyPairHolder {
  protected BigInteger modulus, publicExponent, privateExponent, coefficient, primeP, primeQ;

  /** Builds the JDK keys from the components. */
  public void initialize(String password) {
    try {
      KeyFactory factory = getKeyFactory("RSA", null);
      // The two CRT exponents are computed as privateExponent mod (p-1) and mod (q-1); the
      // coefficient is passed through as given.
      privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
          primeP, primeQ, privateExponent.mod(primeP.subtract(BigInteger.ONE)),
          privateExponent.mod(primeQ.subtract(BigInteger.ONE)), coefficient));
      publicKey = factory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
      keySize = modulus.bitLength();
    } catch (Exception ex) {
      // Any failure, including a null component hitting mod, becomes ResponseException code 280.
      throw new ResponseException(280, "Error decoding key: " + ResponseException.describe(ex));
    }
  }

  public int getBlockSize() {
    // Rounds bits up to whole bytes, so a 2047-bit modulus gives (2047+7)/8 = 256.
    return (keySize + 7) / 8;
  }
}
