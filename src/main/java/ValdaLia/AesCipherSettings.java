/*
 * Describes AES settings: one allowed key size range, a fixed 128-bit block and IV, and a default
 * key size of 256 bits. It builds encryptor and decryptor transforms from a key and nonce, and
 * draws random keys and IVs.
 */
package ValdaLia;

public class AesCipherSettings extends CipherSettings {
  public AesCipherSettings() {
    keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 8)};
    blockSizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
    blockSize = 128;
    ivSize = 128;
    keySize = 256;
    mode = 1;
    padding = 1;
  }

  @Override
  public CipherTransform createEncryptor(byte[] key, byte[] nonce) throws ResponseException {
    return new AesEncryptor(key, nonce, mode, padding);
  }

  @Override
  public CipherTransform createDecryptor(byte[] key, byte[] nonce) throws ResponseException {
    return new AesDecryptor(key, nonce, mode, padding);
  }

  @Override
  public void generateKey() throws ResponseException {
    // Sizes are in bits, so the default key size of 256 gives 32 random bytes; the IV size of 128
    // gives 16.
    byte[] newKey = RandomBytes.generate(keySize / 8);
    setKey(newKey);
  }

  @Override
  public void generateIV() throws ResponseException {
    byte[] newIV = RandomBytes.generate(ivSize / 8);
    setIV(newIV);
  }

  @Override
  public void setKey(byte[] value) throws ResponseException {
    super.setKey(value);
  }
}
