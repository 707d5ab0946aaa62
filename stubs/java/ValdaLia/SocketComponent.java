// Stand-in for the bundled networking library's base of a socket component (TcpListener's base):
// the lock, local host and port, the SSL settings, and the log, error and event-wait hooks.
package ValdaLia;

abstract class SocketComponent {
  protected final Object lock = new Object();
  protected String localHost = "";
  protected final Address localAddress = new Address();
  protected boolean sslEnabled = false;
  private int localPort = 0;

  SocketComponent(Object notify, Object config) {
  }

  protected String config(ConfigOption option) {
    return "";
  }

  public void setLocalPort(int value) {
    localPort = value;
  }

  public int getLocalPort() {
    return localPort;
  }

  public void setLocalHost(String value) {
    localHost = value;
  }

  public String getLocalHost() {
    return localHost;
  }

  void validateSettings() {
  }

  int getSslStartMode() {
    return 0;
  }

  Object getSslCertificate() {
    return null;
  }

  public void log(int code, String message) {
  }

  public void onError(Exception error) {
  }

  void pollEvents() {
    synchronized (lock) {
      try {
        lock.wait(10);
      }
      catch (InterruptedException ex) {
      }
    }
  }

  static class Address {
    private byte[] bytes;

    void setBytes(byte[] value) {
      bytes = value;
    }
  }
}
