// Stand-in for the host engine's RSBException: an operation or formatter failure with a code.
package belvomex.odata;

public class RSBException extends Exception {
  private final String code;

  public RSBException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
