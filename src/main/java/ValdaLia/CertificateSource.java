/*
 * An interface with load, which takes a type, bytes and a store name, and find, which returns a
 * CertificateInfo.
 */
package ValdaLia;

public interface CertificateSource {
  void load(int type, byte[] data, String store);

  CertificateInfo find(String name, byte[] hash);
}
