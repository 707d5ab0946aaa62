/*
 * A ByteArrayOutputStream whose append simply forwards a byte slice to write.
 */
package ValdaLia;

import java.io.ByteArrayOutputStream;

class ByteAccumulator extends ByteArrayOutputStream {
  public void append(byte[] data, int offset, int count) {
    write(data, offset, count);
  }
}
