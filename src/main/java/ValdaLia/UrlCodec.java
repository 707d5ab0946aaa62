package ValdaLia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URL parts: the UTF-8 bytes of everything but letters, digits and "-_.~"
 * are written as %XX, a space as %20.
 */
public class UrlCodec {
  private String decodedData = "";
  private String encodedData = "";

  /** Percent-encoding (format 3) is the only format offered. */
  public void setFormat(int format) {
  }

  public void setDecodedData(String data) {
    decodedData = data;
  }

  public void setEncodedData(String data) {
    encodedData = data;
  }

  public void encode() {
    encodedData = FormatterContext.urlEncode(decodedData);
  }

  public void decode() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < encodedData.length(); i++) {
      char c = encodedData.charAt(i);
      if (c == '%' && i + 2 < encodedData.length() && encodedData.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
        out.write(Integer.parseInt(encodedData.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
      }
    }
    decodedData = new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  public byte[] getEncodedData() {
    return encodedData.getBytes(StandardCharsets.UTF_8);
  }

  public byte[] getDecodedData() {
    return decodedData.getBytes(StandardCharsets.UTF_8);
  }
}
