/*
 * Holds shared description fragments; only ReceiveTimeout has content, an input named timeout
 * described as the seconds to wait for a response.
 */
package odatacore;

/**
 * Info fragments shared by the operations' descriptions.
 */
public class InfoSnippets {
  public static final String Returncols = "";
  public static final String ReceiveTimeout = "<input name='timeout'        desc='The number of seconds to wait for a response.' />";
  public static final String Search = "";
  public static final String Stability = "";
  public static final String Writable = "";
  public static final String Verbose = "";
}
