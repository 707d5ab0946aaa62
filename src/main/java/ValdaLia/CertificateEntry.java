/*
 * Groups a wrapped certificate with its subject and friendly-name strings, all of them mutable.
 */
package ValdaLia;

class CertificateEntry {
  CertificateData certificate;
  String subject;
  String friendlyName;
}
