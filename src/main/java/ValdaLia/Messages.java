/*
 * Builds message text by putting arguments in place of {n} placeholders; get returns its text
 * unchanged.
 */
package ValdaLia;

import belvomex.odata.RSBException;

public class Messages {
  public static String get(String text) {
    return text;
  }

  public static String format(String pattern, Object... args) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      int end = pattern.indexOf('}', i);
      // Only braces around digits count: "{0} of {x}" with args ("a") gives "a of {x}". A
      // placeholder with no matching argument, such as {1} here, is copied as written.
      if (c == '{' && end > i + 1 && pattern.substring(i + 1, end).matches("\\d+")) {
        int n = Integer.parseInt(pattern.substring(i + 1, end));
        sb.append(args != null && n < args.length ? String.valueOf(args[n]) : pattern.substring(i, end + 1));
        i = end + 1;
      } else {
        sb.append(c);
        i++;
      }
    }
    return sb.toString();
  }

  /**
   * The exception takes the formatted pattern as its message.
   */
  public static RSBException createException(String code, String pattern, Object... args) {
    return new RSBException(code, format(get(pattern), args));
  }
}
