/*
 * Provides a listening TCP socket for subclasses that decide whether a connection slot is free and
 * how to handle each accepted socket. setListening(true) validates settings, creates and
 * configures a ServerSocket and binds it, walking a port range on failure when one is set. It then
 * starts a thread running acceptLoop and waits until that loop sets listening. acceptLoop accepts
 * connections under the shared lock until listening is cleared, closing any socket that is refused
 * or fails. closeServer clears listening, closes the server socket and, when asked, waits for the
 * thread to clear listenerThread. Host and port cannot change while listening, and during that
 * time they are reported from the bound socket.
 */
package ValdaLia;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class TcpListener extends SocketComponent {
  public Thread listenerThread = null;
  private ServerSocket serverSocket = null;

  protected boolean bindExclusively = true;
  protected int backlog = 0;
  protected boolean listening = false;
  protected boolean useDefaultHost = false;
  protected boolean allowFallbackSocket = false;
  private String bindRange = "";
  /**
   * Last port bound from bindRange, or -1 before any. It is kept across restarts so the next start
   * begins from it, and reset whenever the range changes.
   */
  private int boundPort = -1;

  TcpListener(Object user_data) {
    this(null, user_data);
  }

  TcpListener(Object notify, Object config) {
    super(notify, config);
  }

  @Override
  protected String config(ConfigOption method) {
    if (method.is("BindExclusively")) {
      if (method.isQuery()) {
        return "" + isBindExclusively();
      }
      setBindExclusively(method.getBooleanValue());
      return "";
    }
    return super.config(method);
  }

  @Override
  public void setLocalPort(int value) throws ResponseException {
    synchronized (lock) {
      if (listening) {
        throw new ResponseException(106, "Cannot change LocalPort when Listening is true.");
      }

      super.setLocalPort(value);
    }
  }

  @Override
  public void setLocalHost(String value) throws ResponseException {
    synchronized (lock) {
      if (listening) {
        throw new ResponseException(107, "Cannot change LocalHost when Listening is true.");
      }
      localHost = value;
      localAddress.setBytes(FormatterContext.toBytes(value));
    }
  }

  @Override
  public int getLocalPort() {
    synchronized (lock) {
      // While listening, the actual bound port is reported, which may differ from the configured
      // one, for example when a range was used.
      return listening ? SocketHelper.localPort(serverSocket) : super.getLocalPort();
    }
  }

  @Override
  public String getLocalHost() {
    synchronized (lock) {
      if (listening) {
        return SocketHelper.localHost(serverSocket);
      }
      else {
        if (localHost != null && localHost.length() > 0) {
          return localHost;
        }

        if (useDefaultHost) {
          return defaultHost();
        }

        return "";
      }
    }
  }

  protected String defaultHost() {
    return SocketHelper.defaultHost();
  }

  public void setBacklog(int value) throws ResponseException {
    // Zero and negative values are stored as 0, which makes bind use the default backlog.
    backlog = value > 0 ? value : 0;
  }

  public int getBacklog() {
    return backlog;
  }

  public void setBindExclusively(boolean value) throws ResponseException {
    bindExclusively = value;
  }

  public boolean isBindExclusively() {
    return bindExclusively;
  }

  public String getBindRange() {
    return bindRange;
  }

  public void setBindRange(String value) {
    boundPort = -1;
    bindRange = value == null ? "" : value;
  }

  public boolean isListening() {
    return listening;
  }

  public void setListening(boolean value) throws ResponseException {
    if (value) {
      // Stop a listener that is still running
      if (listening) 
        stop();

      validateSettings();

      // Check for certificate
      if (sslEnabled && getSslStartMode() == 1 && getSslCertificate() == null) {
        throw new ResponseException(282, "A valid certificate is required before the server can be activated.");
      }

      // Bind to address and start listening!
      String host = getLocalHost();
      int port = getLocalPort();
      Exception socketError = null;

      // Create a normal socket
      try { 
        serverSocket = new ServerSocket();
      }
      catch (Exception ex) {
        serverSocket = null;
        socketError = ex;
      }

      // Fall back to a second attempt when no host is set
      try {
        // The second creation attempt is made only when the first failed, no host is set and
        // allowFallbackSocket is on; otherwise the error from the first attempt is reported.
        if (serverSocket == null &&
           (host == null || host.length() == 0) &&
           allowFallbackSocket) {
          serverSocket = new ServerSocket();
        }
      }
      catch (Exception ex) {
        serverSocket = null;
        socketError = ex;
      }

      // Report an error on failure
      if (serverSocket == null) {
        String error = "Could not create server socket";
        if (socketError != null) {
          error += ": " + ResponseException.describe(socketError);
        }
        else {
          error += ".";
        }
        throw new ResponseException(0, error);
      }

      // Set options
      try {
        // Address reuse is the inverse of the BindExclusively setting.
        serverSocket.setReuseAddress(!bindExclusively);

        // No accept timeout
        serverSocket.setSoTimeout(0);
      }
      catch (Exception ex) {
        serverSocket = null;
        String error = "Could not configure server socket: " + ResponseException.describe(ex);
        throw new ResponseException(0, error);
      }

      // Start from the configured port range, if any
      if (bindRange != null && bindRange.length() > 0) {
        // The first start after a range is set picks the range's first port; later starts reuse
        // the port last bound.
        if (boundPort == -1) {
          boundPort = nextPortInRange(bindRange, boundPort);
        }
        port = boundPort;
      }

      // Bind the port
      while (true) {
        try {
          InetSocketAddress sa = null;
          if (host == null || host.length() == 0) {
            sa = new InetSocketAddress(port);
          }
          else {
            sa = new InetSocketAddress(host, port);
          }

          if (backlog > 0) {
            serverSocket.bind(sa, backlog);
          }
          else {
            serverSocket.bind(sa);
          }

          boundPort = port;

          break;
        }
        catch (Exception ex) {
          int error_code = ResponseException.codeOf(ex);
          String error = "Could not bind server socket: " + ResponseException.describe(ex);

          // User specified port number range
          if (bindRange != null && bindRange.length() != 0) {
            // With a range set, each failed bind is logged and retried on the next port. Once the
            // range is exhausted, nextPortInRange gives -1 and the last error is thrown.
            boundPort = nextPortInRange(bindRange, boundPort);
            if (boundPort != -1) {
              port = boundPort;
              log(error_code, error);
              continue;
            }
          }

          serverSocket = null;
          throw new ResponseException(error_code, error);
        }

      }

      // Listen this socket
      try {
        // Start listener thread
        listenerThread = new Thread() {
          @Override
          public void run() {
            acceptLoop();
          }
        };

        listenerThread.start();

        // The caller spins on pollEvents until acceptLoop, on the new thread, sets listening to
        // true.
        while (!listening) {
          pollEvents();
        }
        
      }
      catch (ResponseException ex) {
        // Stop
        stop();

        throw ex;
      }
    }
    // Stop this socket
    else { 
      if (listening) {
        stop();
      }
    }
  }

  /**
   * Returns the next port after current from a comma-separated list of ports or low-high ranges,
   * or -1 when none remains. For band 5000-5002, current -1 gives 5000, 5000 gives 5001 and 5002
   * gives -1. For 80,90 with current 80, the first part yields nothing and 90 is returned. Blank
   * parts and parts that fail to parse as integers are skipped.
   */
  private static int nextPortInRange(String band, int current) {
    int port = -1;

    // Get ranges
    String[] ranges_list = FormatterContext.split(band, ",", true);

    for (int i = 0; i < ranges_list.length; i++) {
      if (ranges_list[i].length() == 0)
        continue;

      String[] ranges = FormatterContext.split(ranges_list[i], "-", true);
      try {
        if (ranges.length > 0) {
          int low = Integer.parseInt(ranges[0]);
          if (low > current) {
            return low;
          }
        }
        if (ranges.length > 1) {
          int high = Integer.parseInt(ranges[1]);
          if (current < high) {
            return current + 1;
          }
        }
      }
      catch (Exception ex) { }
    }

    return port;
  }

  protected void stop() {
    closeServer(true);
  }

  protected void closeServer(boolean waitSync) {
    synchronized (lock) {
      // When neither listening nor a thread is running there is nothing to stop, so a repeated
      // stop returns at once.
      if (!listening && listenerThread == null) {
        return;
      }
      listening = false;

      if (serverSocket != null) {
        try { 
          // Closing the socket makes a blocked accept in acceptLoop fail, letting the loop see
          // that listening was cleared.
          serverSocket.close();
        } 
        catch (IOException ex) { }
      }

      // Notify parent
      SocketHelper.wakeAll(lock);

      // Wait until the socket is stopped
      if (waitSync) {
        // acceptLoop clears listenerThread as its last step, which ends this wait.
        while (listenerThread != null) {
          pollEvents();
        }
      }
    }
  }

  protected void acceptLoop() {
    Socket client_socket;
    // Setting this releases the wait in setListening.
    listening = true;

    while (listening) {
      synchronized (lock) {
        if (!listening)
          break;
      }

      // Accept errors of type IOException, including the one raised after closeServer closes the
      // socket, are ignored and the loop rechecks listening; other exceptions are only logged.
      try {
        // Accept a new connection
        client_socket = serverSocket.accept();

        synchronized (lock) {
          // When hasFreeSlot refuses, the connection is logged and closed at once. A false return
          // from handleSocket also closes it, and an exception does too, after being logged and
          // passed to onError.
          if (!hasFreeSlot()) {
            log(0, "Out of connection slots.");
            try { 
              client_socket.close(); 
            } 
            catch (Exception ec) { }
          }
          else {
            // Process
            try {

              if (!handleSocket(client_socket)) {
                try {
                  client_socket.close();
                } 
                catch (Exception ex) { }
              }
            }
            catch (Exception e) {
              // Events
              try {
                client_socket.close();
              } 
              catch (Exception ex) { }

              // Explain the error
              log(0, "Listening error: " + ResponseException.describe(e));
              onError(e);
            }
          }
        }
      }
      catch (SocketTimeoutException ex) { }
      catch (IOException ignore) { }
      catch (Exception ex) {
        log(0, ResponseException.describe(ex));
      }

    }

    synchronized (lock) {
      // Clean up
      serverSocket = null;

      // Notify parent
      SocketHelper.wakeAll(lock);
    }

    // Notify caller
    listenerThread = null;
  }

  protected abstract boolean hasFreeSlot();
  /**
   * Called under the lock after hasFreeSlot; returning false makes acceptLoop close the socket.
   */
  protected abstract boolean handleSocket(Socket socket);
}
