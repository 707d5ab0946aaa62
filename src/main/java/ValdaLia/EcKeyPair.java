/*
 * Sets the inherited generator to key size 384 and type 104, initializes it while ignoring any
 * failure, and clones by copying state into a new instance.
 */
package ValdaLia;

public class EcKeyPair extends KeyGeneratorBase
{
  public EcKeyPair() {
    super();
    
    this.keySize = 384;
    this.keyType = 104;
    
    try {
      initialize();
    } catch(Exception ex) {
      ;
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    EcKeyPair result = new EcKeyPair();
    super.copyTo(result);
    return result;
  }
}
