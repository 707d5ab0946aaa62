package ValdaLia;

/** Sizes are in bits. */
public abstract class CipherSettings {
  protected KeySizeRange[] keySizes;
  protected KeySizeRange[] blockSizes;
  protected int blockSize, ivSize, keySize, mode, padding;
  protected byte[] key, iv;

  public abstract CipherTransform createEncryptor(byte[] key, byte[] nonce) throws ResponseException;

  public abstract CipherTransform createDecryptor(byte[] key, byte[] nonce) throws ResponseException;

  public abstract void generateKey() throws ResponseException;

  public abstract void generateIV() throws ResponseException;

  public void setKey(byte[] value) throws ResponseException {
    for (KeySizeRange range : keySizes) {
      if (range.contains(value.length * 8)) {
        key = value;
        return;
      }
    }
    throw new ResponseException(0, "Invalid key size: " + value.length * 8 + " bits.");
  }

  public void setIV(byte[] value) {
    iv = value;
  }
}
