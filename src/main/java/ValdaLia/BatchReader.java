package ValdaLia;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Splits a multipart/mixed $batch response into its parts. Each part is the HTTP message it
 * carries, without the part's own MIME headers; the parts of a changeset are taken one by one.
 */
public class BatchReader {
  private String data = "";
  private Vector parts = new Vector();

  public void setData(String data) {
    this.data = data;
  }

  public void parse() {
    parts.clear();
    readParts(data);
  }

  private void readParts(String body) {
    int first = body.indexOf("--");
    if (first < 0)
      return;
    int lineEnd = body.indexOf("\r\n", first);
    String delimiter = "\r\n" + body.substring(first, lineEnd < 0 ? body.length() : lineEnd);
    body = "\r\n" + body.substring(first);
    int at = body.indexOf(delimiter);
    while (at >= 0) {
      int start = at + delimiter.length();
      if (body.startsWith("--", start) || body.indexOf("\r\n", start) < 0)
        break;
      start = body.indexOf("\r\n", start) + 2;
      int end = body.indexOf(delimiter, start);
      String part = body.substring(start, end < 0 ? body.length() : end);
      int split = part.indexOf("\r\n\r\n");
      String headers = split < 0 ? part : part.substring(0, split);
      String content = split < 0 ? "" : part.substring(split + 4);
      if (headers.toLowerCase().indexOf("multipart/mixed") >= 0)
        readParts(content);
      else
        parts.add(content.getBytes(StandardCharsets.UTF_8));
      at = end;
    }
  }

  public int getPartCount() {
    return parts.size();
  }

  public byte[] getPart(int index) {
    return (byte[]) parts.get(index);
  }
}
