/*
 * A plain holder for certificate details. Each setter stores its value as given, and only the
 * encoded form has a getter, so classes in the same package read the other fields directly.
 */
package ValdaLia;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/** Details of a certificate found in a store. */
public class CertificateInfo {
  /**
   * Thumbprints are stored as given; nothing here computes them or checks their lengths.
   */
  byte[] encoded, publicKey, thumbprintMD5, thumbprintSHA1, thumbprintSHA256;
  String issuer, subject, signatureAlgorithm, selector, friendlyName;
  BigInteger serialNumber;
  Date effectiveDate, expirationDate;
  /**
   * Arrays and collections are kept by reference, so changes the caller makes later show up here.
   */
  boolean[] keyUsage;
  List<String> extendedKeyUsage;
  Collection<List<?>> subjectAltNames;

  public byte[] getEncoded() {
    return encoded;
  }

  public void setEncoded(byte[] value) {
    // Stores the array itself without copying it.
    encoded = value;
  }

  public void setPublicKey(byte[] value) {
    publicKey = value;
  }

  public void setThumbprintMD5(byte[] value) {
    thumbprintMD5 = value;
  }

  public void setThumbprintSHA1(byte[] value) {
    thumbprintSHA1 = value;
  }

  public void setThumbprintSHA256(byte[] value) {
    thumbprintSHA256 = value;
  }

  public void setIssuer(String value) {
    issuer = value;
  }

  public void setSubject(String value) {
    subject = value;
  }

  public void setSignatureAlgorithm(String value) {
    signatureAlgorithm = value;
  }

  public void setSelector(String value) {
    selector = value;
  }

  public void setFriendlyName(String value) {
    friendlyName = value;
  }

  public void setSerialNumber(BigInteger value) {
    serialNumber = value;
  }

  public void setEffectiveDate(Date value) {
    effectiveDate = value;
  }

  public void setExpirationDate(Date value) {
    expirationDate = value;
  }

  public void setKeyUsage(boolean[] value) {
    keyUsage = value;
  }

  public void setExtendedKeyUsage(List<String> value) {
    extendedKeyUsage = value;
  }

  public void setSubjectAltNames(Collection<List<?>> value) {
    subjectAltNames = value;
  }
}
