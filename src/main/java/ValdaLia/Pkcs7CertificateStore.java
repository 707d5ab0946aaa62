/*
 * Loads certificates from PKCS7 signed data, read either from bytes or from a named file, into the
 * inherited entries list, and selects one by name or by encoded bytes. load turns a file name into
 * the file's bytes when type is 11, then hands the bytes to loadPkcs7, which appends one entry per
 * certificate. find scans all entries and builds a CertificateInfo with the chosen certificate's
 * details and its MD5, SHA1 and SHA256 digests. It also records that certificate's subject and
 * encoding as the current selection.
 */
package ValdaLia;

import java.io.File;
import java.io.FileInputStream;

public class Pkcs7CertificateStore extends CertificateStoreBase implements CertificateSource {

  protected Pkcs7CertificateStore() { }

  @Override
  public void load(int type, byte[] data, String store) {
    // Type 11: data holds a file name
    if (type == 11) {
      File file = new File(FormatterContext.decodeBytes(data));
      if (!file.exists()) {
        throw new ResponseException(303, "Could not open file (" + file.getName() + ").");
      }

      ByteAccumulator bytes = new ByteAccumulator();
      byte[] buf = new byte[65536];
      int size = 0;

      try {
        FileInputStream fis = new FileInputStream(file);
        // The whole file is gathered in memory in 64 KB reads before parsing.
        while ((size = fis.read(buf)) > 0) {
          bytes.append(buf, 0, size);
        }
        fis.close();
      }
      catch (Exception ex) {
        throw new ResponseException(305, "Could not read file (" + file.getName() + ").");
      }

      data = bytes.toByteArray();
    }

    loadPkcs7(data);
  }

  private void loadPkcs7(byte[] data) {
    // Parse the DER data as a PKCS7 structure
    Pkcs7Parser s = new Pkcs7Parser();
    s.parse(data);
    // Only signed data carries the certificate list used here; anything else is rejected with 271.
    if (!(s.content.value instanceof SignedData)) {
      throw new ResponseException(271, "Blob is not a correct PKCS7 structure.");
    }

    SignedData signedData = (SignedData)s.content.value;

    // Copy out the certificates.
    for (int i = 0; i < signedData.certificates.count(); i++) {
      CertificateEntry cert = new CertificateEntry();
      cert.certificate = (CertificateData)signedData.certificates.item(i);
      cert.subject = getSubject(cert.certificate);
      entries.add(cert);
    }

  }

  @Override
  public CertificateInfo find(String pName, byte[] hash) {
    int j;
    CertificateEntry current, cert = null;
    String subjectName = null;

    // Look by name; later matches replace earlier ones
    for (j = 0; j < entries.size(); j++) {
      // Because the scan never stops early, * selects the last entry, and a later wildcard or
      // encoding match replaces an earlier choice. A partial substring match counts only while
      // nothing is chosen: with subjects CN=Foo then CN=Foobar, name foo and no wildcard match,
      // CN=Foo is kept. pName must be non-null, as equals is called on it.
      current = (CertificateEntry)entries.get(j);
      subjectName = getSubject(current.certificate);

      // 1. Check first for the wildcard *
      if (pName.equals("*")) {
        cert = current;
      }
      // 2. Check the name as a wildcard pattern
      else if (FormatterContext.matchesWildcard(subjectName, pName)) {
        cert = current;
      }
      // 3. Check for any partial matches
      else if (cert == null && subjectName.toLowerCase().indexOf(pName.toLowerCase()) > -1) {
        cert = current;
      }

      // Match by encoded certificate
      if (FormatterContext.bytesEqual(hash, getEncoded(current.certificate))) {
        cert = current;
      }
    }

    CertificateInfo result = new CertificateInfo();

    if (cert != null) {
      // Process certificate
      this.selectedSubject = getSubject(cert.certificate);
      byte[] b = getEncoded(cert.certificate);
      result.setEncoded(b);
      result.setIssuer(getIssuer(cert.certificate));
      result.setSerialNumber(getSerialNumber(cert.certificate));
      result.setPublicKey(getPublicKey(cert.certificate));
      result.setSignatureAlgorithm(getSignatureAlgorithm(cert.certificate));
      result.setSubject(cert.subject);
      result.setEffectiveDate(getEffectiveDate(cert.certificate));
      result.setExpirationDate(getExpirationDate(cert.certificate));
      result.setKeyUsage(getKeyUsage(cert.certificate));
      result.setExtendedKeyUsage(getExtendedKeyUsage(cert.certificate));
      result.setSelector(this.selectedSubject);

      // Digests of the encoded certificate
      result.setThumbprintMD5(HashUtil.digest("MD5", b));
      result.setThumbprintSHA1(HashUtil.digest("SHA1", b));
      result.setThumbprintSHA256(HashUtil.digest("SHA256", b));
      result.setSubjectAltNames(getSubjectAltNames(cert.certificate));

      result.setFriendlyName(cert.friendlyName);

      this.selectedEncoded = result.getEncoded();
    } else {
      // An empty store, or no match at all, ends here with error 272.
      throw new ResponseException(272, "Cannot find specified certificate.");
    }

    return result;
  }
}
