/*
 * Static helpers that read socket addresses and ports, with null guards only for server sockets,
 * plus a notifyAll wrapper.
 */
package ValdaLia;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketHelper {
  public static int localPort(ServerSocket socket) {
    return socket == null ? -1 : socket.getLocalPort();
  }

  public static String localHost(ServerSocket socket) {
    // Returns an empty string when the socket or its bound address is null.
    return socket == null || socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
  }

  public static String defaultHost() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception ex) {
      // Any lookup failure yields an empty string instead of an exception.
      return "";
    }
  }

  public static String remoteHost(Socket socket) {
    return socket.getInetAddress().getHostAddress();
  }

  public static int remotePort(Socket socket) {
    return socket.getPort();
  }

  public static void wakeAll(Object lock) {
    synchronized (lock) {
      // notifyAll needs the lock's monitor, hence the synchronized block.
      lock.notifyAll();
    }
  }
}
