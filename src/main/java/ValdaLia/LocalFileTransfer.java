/*
 * Runs one data connection for a FileTransferClient owner, either streaming a local input stream
 * out or delivering incoming data to the owner. start and startListening can leave the transfer
 * paused, and onConnected blocks until resume clears that flag. It then either sends the input in
 * a loop (state 2) or announces an incoming transfer and enables receiving. onDataIn routes
 * received bytes by state to transfer events, the output stream or line events, optionally through
 * a StreamFilter. onDisconnected flushes any partial line, fires the end event for non-sending
 * states and resets the state to 0.
 */
package ValdaLia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class LocalFileTransfer extends DataConnection {
  private FileTransferClient owner = null;
  private long bytesRead = 0;
  /**
   * States 1 to 3 use raw data and states 4 to 6 use CRLF-terminated lines (see setState); 2 is
   * the sending state and 0 the reset value.
   */
  private int state = 0;
  private InputStream input = null;
  private OutputStream output = null;
  private boolean paused = false;
  private StreamFilter filter = null;
  /**
   * Tail of filtered text that did not yet end in CRLF. It is joined to the front of the next
   * chunk, or flushed on disconnect.
   */
  private String pendingLine = null;
  private boolean finished = false;
  private int timeout = 1;

  public LocalFileTransfer(FileTransferClient owner, Object user_data) {
    super(user_data);
    this.owner = owner;
    setLineMode(true);
    setBufferSize(65536);
  }

  public void start() {
    setConnectionSettings(owner.getConnectionSettings());

    if (!FormatterContext.isNullOrEmpty(owner.bindAddress)) {
      setBindAddress(owner.getBindAddress());
    }

    setAcceptData(false);

    // Hold the transfer until resume() is called
    paused = true;

    setConnected(true, false);
  }

  @Override
  public void startListening(boolean abortive) throws ResponseException {
    setConnectionSettings(owner.getConnectionSettings());

    setBindAddress(owner.getBindAddress());

    setAcceptData(false);

    // Hold the transfer until resume() is called
    if (abortive)
      paused = true;

    super.startListening(abortive);
  }

  public void resume() {
    paused = false;
  }

  @Override
  public void onStatusChange(int type) {
    super.onStatusChange(type);
  }

  public void setInput(InputStream value) {
    input = value;
  }

  public void setOutput(OutputStream value) {
    output = value;
  }

  public void setBytesRead(long value) {
    bytesRead = value;
  }

  @Override
  public void onError(Exception error) {
    if (error != null) {
      owner.reportError(error);
    }
  }

  public int getState() {
    return state;
  }

  public void setState(int value) {
    state = value;
    switch (state) {
      case 1:
      case 2:
      case 3:
        setLineMode(false);
        setEol(emptyBytes);
        break;
      case 4:
      case 5:
      case 6:
        setEol(crlfBytes);
        setLineMode(true);
        break;
    }
  }

  public void startFilter(boolean enable, int encoding) {
    if (enable) {
      filter = new StreamFilter();
      // The encoding value is scaled by 6/9 and truncated, so 18 becomes 12 and 10 becomes 6.
      filter.init((int)((double)encoding / 9 * 6));
      // Filtered data is handled as raw bytes, so line mode is turned off and processLines splits
      // the lines itself.
      setLineMode(false);
      setEol(emptyBytes);
      pendingLine = null;
    }
    else {
      if (filter != null) {
        filter.close();
        filter = null;
        // Reapplies the line mode and end-of-line bytes of the current state, which enabling the
        // filter had overridden.
        setState(state);
      }
    }
  }

  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean value) {
    finished = value;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int value) {
    timeout = value;
  }

  private void processLines(byte[] bytes, int type) {
    String line = owner.textCodec.decode(bytes);
    if (filter != null) {
      // For example, with pending ab and a chunk c\r\nde, the first line fires as abc and de is
      // kept. A following chunk xyz with no CRLF only grows the pending text to dexyz.
      String[] lines = FormatterContext.split(line, "\r\n");
      for (int i = 0; i < lines.length; i++) {
        // Keep an unterminated last line until the rest arrives
        if (i == lines.length - 1 && !line.endsWith("\r\n")) {
          pendingLine = (i == 0 && pendingLine != null) ? pendingLine + lines[i] : lines[i];
          break;
        }

        if (i == 0 && pendingLine != null) {
          lines[i] = pendingLine + lines[i];
          pendingLine = null;
        }
        owner.fireLine(lines[i], type);
      }
    }
    else {
      owner.fireLine(line, type);
    }
  }

  @Override
  protected boolean isDisconnected() {
    return !isConnected();
  }

  @Override
  protected boolean acceptSocket(Socket socket) {
    setRemoteHost(SocketHelper.remoteHost(socket));
    setRemotePort(SocketHelper.remotePort(socket));
    setAccepting(false);
    attachSocket(socket);

    setConnected(true, false);

    return true;
  }

  @Override
  public void onConnected(int type, String content) {
    // Wait while the transfer is paused
    while (paused && isConnected()) {
      waitEvents();
    }

    // Check for cancellation
    if (!isConnected()) {
      // When the connection drops while paused, the transfer is abandoned; state is reset only for
      // a nonzero type.
      if (type != 0)
        state = 0;

      return;
    }

    // In connect mode 2 the handshake is started first, and this call returns without transferring
    // anything.
    if (getConnectMode() == 2 && handshakeState == 0) {
      handshakeState = 2;
      startHandshake(0);
      return;
    }

    if (owner != null) {
      switch (state) {
        case 2:
          try {
            owner.fireStartTransfer(0);
            // A read buffer size of 0 falls back to 65536 bytes.
            byte[] out = new byte[getReadBufferSize() == 0 ? 65536 : getReadBufferSize()];
            int numBytes = 0;
            TimeStamp deadline = new TimeStamp().add(timeout);
            while (true) {
              // The loop continues past an empty read only while finished is set and the deadline
              // is still ahead. Each successful send moves the deadline timeout units forward, and
              // once finished is set the progress event reports -1 instead of the byte count.
              if ((numBytes = input.read(out, 0, out.length)) <= 0 || !isConnected()) {
                // Keep waiting for more data until the timeout passes
                boolean end = finished && numBytes <= 0 && deadline.compareTo(TimeStamp.now()) > 0;
                if (end)
                  owner.processEvents();

                if (!end)
                  break;
              }
              else {
                if (filter != null) {
                  byte[] enc = filter.encode(out, 0, numBytes);
                  send(enc, 0, enc.length, 3);
                }
                else {
                  send(out, 0, numBytes, 3);
                }
                bytesRead += numBytes;
                owner.fireTransfer(0, finished ? -1 : bytesRead, emptyBytes);
                deadline = new TimeStamp().add(timeout);
              }
            }
          }
          catch (IOException ex) {
            String error = "Could not read LocalFile: " + ResponseException.describe(ex);
            owner.reportError(new ResponseException(303, error));
          }
          catch (Exception ex) {
            owner.reportError(ex);
          }
          finally {
            // This is the only place an outgoing transfer fires its end event and disconnects,
            // including after errors.
            owner.fireEndTransfer(0);
            setConnected(false, false);
          }
          break;
        default: {
          owner.fireStartTransfer(1);
          setAcceptData(true);
        }
      }
    }
  }

  @Override
  public void onDisconnected(int type, String param) {
    // A trailing line without CRLF is still delivered before the connection closes.
    if (pendingLine != null && pendingLine.length() > 0)
      owner.fireLine(pendingLine, state);
    pendingLine = null;
    switch (state) {
      case 2:
        // Outgoing transfers fire their end event when sending completes
        break;
      default:
        owner.fireEndTransfer(1);
        break;
    }

    if (filter != null) {
      filter.close();
      filter = null;
    }

    state = 0;
  }

  @Override
  public void onDataIn(byte[] bytes, boolean eol) {
    if (filter != null) {
      // Incoming data is decoded by the filter before counting, so bytesRead counts decoded bytes.
      bytes = filter.decode(bytes, 0, bytes.length);
    }

    bytesRead += bytes.length;
    switch (state) {
      case 1:
        owner.fireTransfer(1, bytesRead, bytes);
        break;
      case 3:
        try {
          output.write(bytes, 0, bytes.length);
          owner.fireTransfer(1, bytesRead, emptyBytes);
        }
        catch (IOException ex) {
          String error = "Can't write to LocalFile: " + ResponseException.describe(ex);
          // A write failure is rethrown to the caller as a ResponseException instead of being
          // reported through the owner.
          throw new ResponseException(304, error);
        }
        break;
      case 4:
      case 5:
      case 6:
        processLines(bytes, state);
        break;
    }
  }

  @Override
  public void log(int level, String message) {
    owner.fireLog(level, "[DI] " + message);
  }

  @Override
  public void reportStatus(int value) {
    owner.onStatus(value);
    super.reportStatus(value);
  }

  @Override
  public void trace(String preview) {
    owner.fireTrace("[DI] " + preview);
  }
}
