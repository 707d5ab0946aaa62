package ValdaLia;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression of a data stream: encode() deflates a chunk and flushes it so the peer can
 * decode it at once; decode() inflates what has arrived so far.
 */
public class StreamFilter {
  private Deflater deflater = null;
  private Inflater inflater = null;
  private final byte[] buffer = new byte[8192];

  public void init(int level) {
    deflater = new Deflater(level);
    inflater = new Inflater();
  }

  public byte[] encode(byte[] data, int offset, int length) {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    deflater.setInput(data, offset, length);
    int n;
    do {
      n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
      result.write(buffer, 0, n);
    } while (n == buffer.length);
    return result.toByteArray();
  }

  public byte[] decode(byte[] data, int offset, int length) {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    inflater.setInput(data, offset, length);
    try {
      int n;
      while ((n = inflater.inflate(buffer)) > 0) {
        result.write(buffer, 0, n);
      }
    }
    catch (DataFormatException ex) {
      throw new ResponseException(0, "Could not decompress data: " + ResponseException.describe(ex));
    }
    return result.toByteArray();
  }

  public void close() {
    deflater.end();
    inflater.end();
  }
}
