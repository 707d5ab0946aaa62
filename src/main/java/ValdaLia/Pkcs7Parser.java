package ValdaLia;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/** Reads a ContentInfo; its value is a SignedData only when the content type says so and it parses. */
class Pkcs7Parser {
  private static final byte[] SIGNED_DATA = { 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 7, 2 };
  final Content content = new Content();

  static class Content {
    Object value;
  }

  public void parse(byte[] data) {
    Asn1Element contentInfo = new Asn1Element();
    int start = contentInfo.readHeader(data, 0);
    if (start == 0 || contentInfo.tag != 48 || data.length < start + SIGNED_DATA.length
        || !Arrays.equals(data, start, start + SIGNED_DATA.length, SIGNED_DATA, 0, SIGNED_DATA.length)) {
      return;
    }
    try {
      SignedData signedData = new SignedData();
      for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data))) {
        signedData.certificates.add(new CertificateData((X509Certificate) c));
      }
      content.value = signedData;
    } catch (CertificateException ex) {
      // Left without a value: not a SignedData.
    }
  }
}
