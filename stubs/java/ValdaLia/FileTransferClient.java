// Stand-in for the bundled networking library's file-transfer client: the owner that a
// LocalFileTransfer data channel reports to (transfer start, progress, end, lines, errors, log).
package ValdaLia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The fire, report and status hooks have empty bodies, processEvents only sleeps 10 ms, and
 * textCodec decodes with UTF-8 unless it is replaced.
 */
public class FileTransferClient {
  public String bindAddress = "";
  public TextCodec textCodec = new TextCodec(StandardCharsets.UTF_8);
  private Object connectionSettings = null;

  public Object getConnectionSettings() {
    return connectionSettings;
  }

  public String getBindAddress() {
    return bindAddress;
  }

  public void processEvents() {
    try {
      Thread.sleep(10);
    }
    catch (InterruptedException ex) {
    }
  }

  public void reportError(Exception error) {
  }

  public void fireLine(String line, int state) {
  }

  public void fireStartTransfer(int direction) {
  }

  public void fireTransfer(int direction, long bytes, byte[] text) {
  }

  public void fireEndTransfer(int direction) {
  }

  public void fireLog(int level, String message) {
  }

  public void onStatus(int status) {
  }

  public void fireTrace(String text) {
  }

  public static class TextCodec {
    private final Charset charset;

    public TextCodec(Charset charset) {
      this.charset = charset;
    }

    public String decode(byte[] bytes) {
      return new String(bytes, charset);
    }
  }
}
