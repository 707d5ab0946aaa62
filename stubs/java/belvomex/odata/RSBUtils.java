// Stand-in for the host engine's RSBUtils: value helpers of the host.
package belvomex.odata;

public class RSBUtils {
  // true, t or 1 (any case) is true; anything else is false.
  public static boolean getAsBool(String value) {
    if (value == null) {
      return false;
    }
    String v = value.trim().toLowerCase();
    return v.equals("true") || v.equals("t") || v.equals("1");
  }
}
