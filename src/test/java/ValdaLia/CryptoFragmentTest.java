/*
 * Checks the crypto and packet helpers against the JDK. AesCipherSettings must produce the same
 * output as AES/CBC/PKCS5Padding and must refuse key sizes it does not accept. EcKeyPair must sign
 * and verify, and its clone must share the keys. RsaPrivateKey must rebuild a working key from a
 * length-prefixed blob and report a truncated one. PacketBuffer must read back every value type it
 * writes and refuse strings without a terminator and short bitsets.
 */
package ValdaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import javax.crypto.Cipher;

import org.junit.Test;

public class CryptoFragmentTest {
  private static final byte[] TEXT = "Some plain text that spans more than one AES block.".getBytes(StandardCharsets.UTF_8);

  /**
   * Returns the thrown ResponseException so its code and message can be checked, and fails the
   * test if none is thrown.
   */
  private static ResponseException error(Runnable r) {
    try {
      r.run();
    } catch (ResponseException e) {
      return e;
    }
    fail("no error");
    return null;
  }

  @Test
  public void aesGeneratedKeyAndIvEncryptAndDecryptBack() throws Exception {
    AesCipherSettings settings = new AesCipherSettings();
    settings.generateKey();
    settings.generateIV();
    // The generated key is 32 bytes (256 bits) and the IV is 16 bytes, one AES block.
    assertEquals(32, settings.key.length);
    assertEquals(16, settings.iv.length);
    byte[] sealed = settings.createEncryptor(settings.key, settings.iv).doFinal(TEXT, 0, TEXT.length);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
    jdk.init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(settings.key, "AES"),
        new javax.crypto.spec.IvParameterSpec(settings.iv));
    // Matching the JDK's AES/CBC/PKCS5Padding output with the same key and IV shows the settings
    // use CBC with PKCS#5 padding.
    assertArrayEquals(jdk.doFinal(TEXT), sealed);
    assertArrayEquals(TEXT, settings.createDecryptor(settings.key, settings.iv).doFinal(sealed, 0, sealed.length));
  }

  @Test
  public void aesKeySizesOutsideTheSettingsAreRefused() {
    AesCipherSettings settings = new AesCipherSettings();
    settings.setKey(new byte[24]);
    // A 24-byte key is accepted; 40 bytes is refused, and the message gives 40 × 8 = 320 bits.
    assertEquals("Invalid key size: 320 bits.", error(() -> settings.setKey(new byte[40])).getMessage());
  }

  @Test
  public void ecKeyPairSignsAndVerifiesAndClones() throws Exception {
    EcKeyPair pair = new EcKeyPair();
    // A field size of 384 bits matches the SHA384withECDSA signature used below.
    assertEquals(384, ((ECPublicKey) pair.getPublicKey()).getParams().getCurve().getField().getFieldSize());
    Signature signer = Signature.getInstance("SHA384withECDSA");
    signer.initSign(pair.getPrivateKey());
    signer.update(TEXT);
    byte[] signature = signer.sign();
    EcKeyPair copy = (EcKeyPair) pair.clone();
    // The clone holds the same key objects, not copies.
    assertSame(pair.getPrivateKey(), copy.getPrivateKey());
    assertSame(pair.getPublicKey(), copy.getPublicKey());
    Signature verifier = Signature.getInstance("SHA384withECDSA");
    verifier.initVerify(copy.getPublicKey());
    verifier.update(TEXT);
    assertTrue(verifier.verify(signature));
  }

  /**
   * Blob layout: the int 7, then the modulus, the public and private exponents, the coefficient, P
   * and Q. Each value is written as its bit length followed by a big-endian magnitude of (bits +
   * 7) / 8 bytes.
   */
  private static byte[] rsaBlob(RSAPrivateCrtKey k) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(7);
    for (BigInteger v : new BigInteger[] {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
        k.getCrtCoefficient(), k.getPrimeP(), k.getPrimeQ()}) {
      byte[] b = v.toByteArray();
      int n = (v.bitLength() + 7) / 8;
      out.writeInt(v.bitLength());
      // toByteArray may add a leading sign byte; for a 1024-bit modulus it gives 129 bytes, n is
      // 128, and writing from offset 1 drops that byte.
      out.write(b, b.length - n, n);
    }
    return bytes.toByteArray();
  }

  @Test
  public void rsaKeyBlobGivesAWorkingPrivateKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    byte[] blob = rsaBlob((RSAPrivateCrtKey) generator.generateKeyPair().getPrivate());
    RsaPrivateKey key = new RsaPrivateKey(blob, null);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key.getPublicKey());
    byte[] sealed = cipher.doFinal(TEXT);
    cipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
    assertArrayEquals(TEXT, cipher.doFinal(sealed));

    // Dropping the last byte leaves the blob short; RsaPrivateKey reports this as code 280 with
    // the password message.
    ResponseException e = error(() -> new RsaPrivateKey(Arrays.copyOf(blob, blob.length - 1), null));
    assertEquals(280, e.getCode());
    assertEquals("Error decoding key: password was incorrect.", e.getMessage());
  }

  @Test
  public void packetBufferValuesReadBack() {
    PacketBuffer out = new PacketBuffer();
    out.writeUint8(0xFE);
    out.writeBoolean(true);
    out.writeUint16(0xFFFF);
    out.writeUint32(0x01020304);
    out.writeLong(-2L);
    out.writeString("h\u00e9");
    out.writeString("");
    out.writeString("a\0b");
    out.writeLengthPrefixed(TEXT);
    out.writeLengthPrefixed("x\0y".getBytes(StandardCharsets.UTF_8));
    byte[] bytes = out.toByteArray();
    // The uint32 lands at bytes 4 to 7 in big-endian order, after 1 + 1 + 2 bytes for the uint8,
    // the boolean and the uint16.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(bytes, 4, 8));

    PacketBuffer in = new PacketBuffer(bytes);
    assertEquals((byte) 0xFE, in.readByte());
    assertTrue(in.readBoolean());
    // 0xFFFF read back as a signed short is -1.
    assertEquals(-1, in.readShort());
    assertEquals(0x01020304, in.readInt());
    // The 8-byte value read back as unsigned fits a long, so the -2 that was written comes back as
    // -2.
    assertEquals(-2L, in.readUnsigned(8));
    assertEquals("h\u00e9", in.readString());
    assertEquals("", in.readString());
    // A string with an embedded NUL reads back only up to the NUL, and the values after it still
    // read correctly.
    assertEquals("a", in.readString());
    assertArrayEquals(TEXT, in.readLengthPrefixedBytes());
    // A length-prefixed string keeps its embedded NUL.
    assertEquals("x\0y", in.readLengthPrefixedString());
  }

  @Test
  public void packetBufferRefusesShortData() {
    // The view starts at offset 1 with length 2, covering only 'a' and 'b' with no zero byte after
    // them.
    PacketBuffer noTerminator = new PacketBuffer(new byte[] {9, 'a', 'b'}, 1, 2);
    assertEquals("Could not find null terminator for string.", error(noTerminator::readString).getMessage());
    // With a count of 9 the bitset needs two bytes: one byte gives "Packet too short.", and two
    // give a 2-byte array.
    assertEquals("Packet too short.", error(new PacketBuffer(new byte[] {0, 0, 0, 9, 1})::readBitset).getMessage());
    assertEquals(2, new PacketBuffer(new byte[] {0, 0, 0, 9, 1, 2}).readBitset().length);
  }
}
