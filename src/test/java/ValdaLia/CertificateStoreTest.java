/*
 * Creates two self-signed EC certificates with the JDK keytool in a temporary PKCS12 keystore,
 * then encodes them as a PKCS#7 blob that every test loads into a Pkcs7CertificateStore. The tests
 * check lookup by subject pattern or by encoding, the fields and thumbprints that CertificateInfo
 * reports, loading from a file, and the error codes for missing or wrong input.
 */
package ValdaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateStoreTest {
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  /**
   * last is the certificate that decodes second from the blob; a "*" search is expected to return
   * it.
   */
  private static X509Certificate one, two, last;
  private static byte[] pkcs7;

  @BeforeClass
  public static void makeCertificates() throws Exception {
    File keystore = new File(folder.getRoot(), "keys.p12");
    // Both keytool runs write into the same keys.p12, which must exist before it is loaded below.
    // The SAN and serverAuth extensions on the first certificate are checked later.
    keytool("one", "CN=Test One,O=Example", "-ext", "san=dns:one.example", "-ext", "eku=serverAuth");
    keytool("two", "CN=Other Two,O=Example");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) {
      store.load(in, "changeit".toCharArray());
    }
    one = (X509Certificate) store.getCertificate("one");
    two = (X509Certificate) store.getCertificate("two");
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    // The two-certificate path, encoded as PKCS7, is the SignedData blob used by every test.
    pkcs7 = factory.generateCertPath(List.of(one, two)).getEncoded("PKCS7");
    // DER sorts the certificate SET, so the blob's own order decides which one comes last.
    last = (X509Certificate) List.copyOf(factory.generateCertificates(new ByteArrayInputStream(pkcs7))).get(1);
  }

  private static void keytool(String alias, String name, String... more) throws Exception {
    // The keystore password changeit matches the one used to load the store, and the validity is
    // 30 days.
    List<String> command = new java.util.ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "EC", "-alias", alias, "-dname", name, "-validity", "30", "-storetype", "PKCS12",
        "-keystore", new File(folder.getRoot(), "keys.p12").getPath(), "-storepass", "changeit"));
    command.addAll(Arrays.asList(more));
    // stderr is merged into stdout, so when keytool exits with a non-zero status the assert shows
    // its whole output.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, p.waitFor());
  }

  private static Pkcs7CertificateStore loaded() {
    Pkcs7CertificateStore store = new Pkcs7CertificateStore();
    // A first argument of 0 passes the blob itself; the file test passes 11 with a UTF-8 path
    // instead.
    store.load(0, pkcs7, null);
    return store;
  }

  /**
   * Returns the code of the ResponseException that the action throws, and fails the test if none
   * is thrown.
   */
  private static int errorCode(Runnable r) {
    try {
      r.run();
    } catch (ResponseException e) {
      return e.getCode();
    }
    fail("no error");
    return 0;
  }

  @Test
  public void certificatesFoundByNameWildcardPartAndEncoding() throws Exception {
    Pkcs7CertificateStore store = loaded();
    // "*" matches every certificate; the one returned is last, and its encoding is also kept in
    // selectedEncoded.
    CertificateInfo info = store.find("*", null);
    assertEquals(last.getSubjectX500Principal().getName(), info.subject);
    assertArrayEquals(last.getEncoded(), info.getEncoded());
    assertArrayEquals(last.getEncoded(), store.selectedEncoded);
    // Matching ignores case and takes * and ? wildcards, and a bare CN value such as "TEST ONE"
    // also matches.
    assertEquals("CN=Test One,O=Example", store.find("cn=test*", null).subject);
    assertEquals("CN=Test One,O=Example", store.find("TEST ONE", null).subject);
    assertEquals("CN=Test One,O=Example", store.find("CN=?est One,O=Example", null).subject);
    // When no name matches, the encoding passed as the second argument selects the certificate.
    assertEquals("CN=Other Two,O=Example", store.find("no such name", two.getEncoded()).subject);
    // With no match and no encoding, find fails with code 272.
    assertEquals(272, errorCode(() -> store.find("no such name", null)));
  }

  @Test
  public void detailsAndThumbprintsAreThoseOfTheCertificate() throws Exception {
    CertificateInfo info = loaded().find("Test One", null);
    byte[] der = one.getEncoded();
    // The certificate is self-signed, so the issuer equals the subject.
    assertEquals("CN=Test One,O=Example", info.issuer);
    assertEquals("CN=Test One,O=Example", info.selector);
    assertEquals(one.getSerialNumber(), info.serialNumber);
    assertArrayEquals(one.getPublicKey().getEncoded(), info.publicKey);
    assertEquals("SHA256withECDSA", info.signatureAlgorithm);
    assertEquals(one.getNotBefore(), info.effectiveDate);
    assertEquals(one.getNotAfter(), info.expirationDate);
    // The serverAuth extended key usage is reported by its OID.
    assertEquals(List.of("1.3.6.1.5.5.7.3.1"), info.extendedKeyUsage);
    // Entries are [type, value] pairs in the X509Certificate form, where 2 is a DNS name.
    assertTrue(info.subjectAltNames.contains(List.of(2, "one.example")));
    // Each thumbprint is a digest over the whole DER encoding of the certificate.
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(der), info.thumbprintMD5);
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(der), info.thumbprintSHA1);
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(der), info.thumbprintSHA256);
  }

  @Test
  public void loadedFromFileAndRefusingWhatIsNotSignedData() throws Exception {
    File file = folder.newFile("chain.p7b");
    Files.write(file.toPath(), pkcs7);
    Pkcs7CertificateStore store = new Pkcs7CertificateStore();
    store.load(11, file.getPath().getBytes(StandardCharsets.UTF_8), null);
    // Only the first certificate's subject contains "test".
    assertArrayEquals(one.getEncoded(), store.find("*test*", null).getEncoded());
    byte[] missing = new File(folder.getRoot(), "missing.p7b").getPath().getBytes(StandardCharsets.UTF_8);
    // A path that does not exist gives code 303.
    assertEquals(303, errorCode(() -> store.load(11, missing, null)));
    byte[] bare = one.getEncoded();
    // A bare certificate that is not wrapped in SignedData gives 271, and so does plain text.
    assertEquals(271, errorCode(() -> store.load(0, bare, null)));
    assertEquals(271, errorCode(() -> store.load(0, "not a certificate".getBytes(StandardCharsets.UTF_8), null)));
  }
}
