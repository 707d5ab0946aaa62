/*
 * Gives subclasses getters that each read one property from the X509Certificate inside a
 * CertificateData. The checked encoding and parsing exceptions are turned into ResponseException
 * with code 0. The entries vector and the selected subject and encoded bytes are left for
 * subclasses to fill and use.
 */
package ValdaLia;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/** Entries of a certificate store and the details read from each certificate. */
abstract class CertificateStoreBase {
  protected Vector<Object> entries = new Vector<Object>();
  protected String selectedSubject;
  protected byte[] selectedEncoded;

  protected String getSubject(CertificateData c) {
    // getName() returns the distinguished name in its RFC 2253 string form.
    return c.certificate.getSubjectX500Principal().getName();
  }

  protected String getIssuer(CertificateData c) {
    return c.certificate.getIssuerX500Principal().getName();
  }

  protected byte[] getEncoded(CertificateData c) {
    try {
      return c.certificate.getEncoded();
    } catch (CertificateEncodingException ex) {
      throw new ResponseException(0, ResponseException.describe(ex));
    }
  }

  protected BigInteger getSerialNumber(CertificateData c) {
    return c.certificate.getSerialNumber();
  }

  protected byte[] getPublicKey(CertificateData c) {
    // This is the key's encoded form, which for standard keys is X.509 SubjectPublicKeyInfo.
    return c.certificate.getPublicKey().getEncoded();
  }

  protected String getSignatureAlgorithm(CertificateData c) {
    return c.certificate.getSigAlgName();
  }

  protected Date getEffectiveDate(CertificateData c) {
    return c.certificate.getNotBefore();
  }

  protected Date getExpirationDate(CertificateData c) {
    return c.certificate.getNotAfter();
  }

  protected boolean[] getKeyUsage(CertificateData c) {
    // Returns null when the certificate has no key usage extension.
    return c.certificate.getKeyUsage();
  }

  protected List<String> getExtendedKeyUsage(CertificateData c) {
    try {
      // Returns null when the extension is absent.
      return c.certificate.getExtendedKeyUsage();
    } catch (CertificateParsingException ex) {
      throw new ResponseException(0, ResponseException.describe(ex));
    }
  }

  protected Collection<List<?>> getSubjectAltNames(CertificateData c) {
    try {
      // Also returns null when the certificate has no subject alternative names.
      return c.certificate.getSubjectAlternativeNames();
    } catch (CertificateParsingException ex) {
      throw new ResponseException(0, ResponseException.describe(ex));
    }
  }
}
