/*
 * An unchecked exception that carries a numeric code, with helpers that read the message or code
 * of any throwable.
 */
package ValdaLia;

public class ResponseException extends RuntimeException {
  private final int code;

  public ResponseException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * When the message is null, toString is used.
   */
  public static String describe(Throwable e) {
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }

  /**
   * Any other throwable gives code 0.
   */
  public static int codeOf(Throwable e) {
    return e instanceof ResponseException ? ((ResponseException) e).code : 0;
  }
}
