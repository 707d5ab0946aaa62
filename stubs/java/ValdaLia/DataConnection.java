// Stand-in for the bundled networking library's base of a data connection (LocalFileTransfer's
// base): the listening side is TcpListener's own code; connecting, sending and line framing are
// done simply with java.net, and onConnected, onDataIn and onDisconnected run on a thread of the
// connection's own.
package ValdaLia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * setConnected(true, …) connects to remoteHost and remotePort, or uses a socket given to
 * attachSocket, then starts a daemon thread that calls onConnected and reads until end of stream
 * or disconnect. In line mode with a non-empty eol, bytes are held across reads: each eol-ended
 * piece goes to onDataIn with true, and leftovers go out with false after the loop. Otherwise each
 * read goes out as it is. While acceptData is false the thread only waits in 10 ms steps. A
 * failure while still connected goes to onError. The thread then disconnects if its socket is
 * still current, and calls onDisconnected.
 */
class DataConnection extends TcpListener {
  protected final byte[] emptyBytes = new byte[0];
  protected final byte[] crlfBytes = { 13, 10 };
  protected int handshakeState = 0;

  private Object connectionSettings = null;
  private String bindAddress = "";
  private String remoteHost = "";
  private int remotePort = 0;
  private boolean lineMode = false;
  private byte[] eol = emptyBytes;
  private int bufferSize = 0;
  private volatile boolean acceptData = true;
  private volatile boolean accepting = false;
  private volatile boolean connected = false;
  private volatile Socket socket = null;

  DataConnection(Object user_data) {
    super(user_data);
  }

  public void setLineMode(boolean value) {
    lineMode = value;
  }

  public void setEol(byte[] value) {
    eol = value;
  }

  public void setBufferSize(int value) {
    bufferSize = value;
  }

  public int getReadBufferSize() {
    return bufferSize;
  }

  public void setConnectionSettings(Object value) {
    connectionSettings = value;
  }

  public void setBindAddress(String value) {
    bindAddress = value;
    if (value != null && value.length() > 0) {
      setLocalHost(value);
    }
  }

  public void setAcceptData(boolean value) {
    acceptData = value;
  }

  public void setRemoteHost(String value) {
    remoteHost = value;
  }

  public void setRemotePort(int value) {
    remotePort = value;
  }

  public void startListening(boolean abortive) throws ResponseException {
    setAccepting(true);
    setListening(true);
  }

  public void setAccepting(boolean value) {
    accepting = value;
    if (!value) {
      closeServer(false);
    }
  }

  @Override
  protected boolean hasFreeSlot() {
    return accepting && !isConnected();
  }

  @Override
  protected boolean handleSocket(Socket socket) {
    return acceptSocket(socket);
  }

  protected boolean acceptSocket(Socket socket) {
    return false;
  }

  public void attachSocket(Socket value) {
    socket = value;
  }

  public boolean isConnected() {
    return connected;
  }

  protected boolean isDisconnected() {
    return !isConnected();
  }

  /**
   * Connecting opens the socket (unless one is attached) and starts the connection's thread;
   * disconnecting closes the socket, abortively when asked.
   */
  public void setConnected(boolean value, boolean abortive) {
    if (value) {
      try {
        if (socket == null) {
          Socket s = new Socket();
          if (bindAddress != null && bindAddress.length() > 0) {
            s.bind(new InetSocketAddress(bindAddress, 0));
          }
          s.connect(new InetSocketAddress(remoteHost, remotePort));
          socket = s;
        }
      }
      catch (IOException ex) {
        throw new ResponseException(0, "Could not connect: " + ResponseException.describe(ex));
      }
      connected = true;
      final Socket s = socket;
      Thread worker = new Thread() {
        @Override
        public void run() {
          runConnection(s);
        }
      };
      worker.setDaemon(true);
      worker.start();
    }
    else {
      connected = false;
      if (socket != null) {
        try {
          if (abortive) {
            socket.setSoLinger(true, 0);
          }
          socket.close();
        }
        catch (IOException ex) {
        }
        socket = null;
      }
      SocketHelper.wakeAll(lock);
    }
  }

  private void runConnection(Socket s) {
    int code = 0;
    String text = "";
    try {
      onConnected(0, "");
      InputStream in = s.getInputStream();
      byte[] buf = new byte[bufferSize > 0 ? bufferSize : 65536];
      ByteArrayOutputStream held = new ByteArrayOutputStream();
      while (isConnected()) {
        if (!acceptData) {
          waitEvents();
          continue;
        }
        int n = in.read(buf);
        if (n < 0) {
          break;
        }
        if (lineMode && eol.length > 0) {
          held.write(buf, 0, n);
          byte[] data = held.toByteArray();
          int start = 0;
          for (int i = indexOf(data, eol, start); i >= 0; i = indexOf(data, eol, start)) {
            onDataIn(Arrays.copyOfRange(data, start, i), true);
            start = i + eol.length;
          }
          held.reset();
          held.write(data, start, data.length - start);
        }
        else {
          onDataIn(Arrays.copyOf(buf, n), false);
        }
      }
      if (held.size() > 0) {
        onDataIn(held.toByteArray(), false);
      }
    }
    catch (Exception ex) {
      if (isConnected()) {
        code = ResponseException.codeOf(ex);
        text = ResponseException.describe(ex);
        onError(ex);
      }
    }
    if (socket == s) {
      setConnected(false, false);
    }
    onDisconnected(code, text);
  }

  private static int indexOf(byte[] data, byte[] part, int from) {
    for (int i = from; i <= data.length - part.length; i++) {
      if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
        return i;
      }
    }
    return -1;
  }

  public void send(byte[] data, int offset, int length, int kind) throws IOException {
    socket.getOutputStream().write(data, offset, length);
    socket.getOutputStream().flush();
  }

  void waitEvents() {
    pollEvents();
  }

  int getConnectMode() {
    return 0;
  }

  void startHandshake(int type) {
    throw new UnsupportedOperationException("TLS is not part of this stand-in.");
  }

  public void onConnected(int type, String content) {
  }

  public void onDisconnected(int type, String content) {
  }

  public void onDataIn(byte[] data, boolean eol) {
  }

  public void onStatusChange(int type) {
  }

  public void reportStatus(int value) {
  }

  public void trace(String preview) {
  }
}
