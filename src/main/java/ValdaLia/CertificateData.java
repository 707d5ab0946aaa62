/*
 * Wraps a single X509Certificate in a final field set at construction.
 */
package ValdaLia;

import java.security.cert.X509Certificate;

class CertificateData {
  final X509Certificate certificate;

  CertificateData(X509Certificate certificate) {
    this.certificate = certificate;
  }
}
