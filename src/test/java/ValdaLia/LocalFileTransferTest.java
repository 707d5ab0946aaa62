/*
 * Tests a socket transfer channel on loopback. It either listens for one connection and writes
 * what arrives to a stream or as lines, or connects out and sends a local stream. The Owner
 * subclass records the channel's callbacks, and a latch released by the end-transfer callback lets
 * each test wait for the channel's thread. The state set before starting picks the mode in these
 * tests: 2 sends, 3 receives into an output stream, 4 receives lines. Sending waits for resume
 * after connecting.
 */
package ValdaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LocalFileTransferTest {
  /**
   * Each overridden callback appends a short text to a synchronized list, because callbacks arrive
   * on the channel's thread while the test thread reads the list.
   */
  static class Owner extends FileTransferClient {
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Byte count from the latest progress callback. The tests compare it with the full length
     * sent, so it is a running total.
     */
    long lastTotal;

    Owner() {
      // Keeps listening sockets on loopback.
      bindAddress = "127.0.0.1";
    }

    @Override public void fireStartTransfer(int direction) { events.add("start" + direction); }
    @Override public void fireTransfer(int direction, long bytes, byte[] text) { lastTotal = bytes; }
    @Override public void fireLine(String line, int state) { events.add(line); }
    /**
     * Only the error code is recorded, taken through ResponseException.codeOf, so tests compare
     * texts such as "error 304".
     */
    @Override public void reportError(Exception error) { events.add("error " + ResponseException.codeOf(error)); }
    @Override public void fireLog(int level, String message) { events.add(message); }
    /**
     * The end event is recorded before the countdown, so the list is complete once awaitEnd
     * returns.
     */
    @Override public void fireEndTransfer(int direction) {
      events.add("end" + direction);
      ended.countDown();
    }

    void awaitEnd() throws InterruptedException {
      // The ten-second bound makes a hung transfer fail the test instead of blocking it.
      assertTrue("transfer ended", ended.await(10, TimeUnit.SECONDS));
    }
  }

  private static byte[] data(int size) {
    byte[] data = new byte[size];
    for (int i = 0; i < size; i++) {
      // Fills the array with fixed bytes that depend on position, so a dropped, repeated or
      // shifted chunk changes the comparison.
      data[i] = (byte) (i * 31 % 251 ^ i / 997);
    }
    return data;
  }

  private static void sendAndClose(int port, byte[] data) throws IOException {
    // Closing the socket after writing ends the data the receiving channel reads.
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.getOutputStream().write(data);
    }
  }

  /**
   * Output may be null when the channel fires lines instead of writing bytes.
   */
  private static LocalFileTransfer receiver(Owner owner, int state, OutputStream out) {
    LocalFileTransfer channel = new LocalFileTransfer(owner, null);
    channel.setState(state);
    channel.setOutput(out);
    return channel;
  }

  @Test
  public void listensAcceptsAndHandsTheSocketToTheChannel() throws Exception {
    Owner owner = new Owner();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    LocalFileTransfer channel = receiver(owner, 3, out);
    // With false, incoming data is handled as it arrives; the compressed test passes true and
    // calls resume later.
    channel.startListening(false);
    assertTrue(channel.isListening());
    int port = channel.getLocalPort();
    assertTrue(port > 0);
    try {
      // Changing the port while listening is refused with code 106.
      channel.setLocalPort(port + 1);
      fail("port changed while listening");
    } catch (ResponseException e) {
      assertEquals(106, e.getCode());
    }

    // A second channel on the same port must fail to bind and report that it is not listening.
    LocalFileTransfer second = receiver(new Owner(), 3, out);
    second.setLocalPort(port);
    try {
      second.startListening(false);
      fail("bound a taken port");
    } catch (ResponseException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Could not bind server socket: "));
      assertFalse(second.isListening());
    }

    byte[] sent = data(150000);
    sendAndClose(port, sent);
    // One connection completes the transfer. After it, the channel is no longer listening and its
    // listener thread field is cleared. The join waits for the thread to exit, so that check does
    // not race it.
    owner.awaitEnd();
    assertArrayEquals(sent, out.toByteArray());
    assertEquals(sent.length, owner.lastTotal);
    assertEquals(Arrays.asList("start1", "end1"), owner.events);
    assertFalse(channel.isListening());
    Thread listener = channel.listenerThread;
    if (listener != null)
      listener.join(5000);
    assertNull(channel.listenerThread);
  }

  @Test
  public void bindsTheFirstFreePortOfARangeAndStops() throws Exception {
    // Holding the first port of the range forces the channel past it. The failed bind is logged
    // with a [DI] prefix before a later port is bound.
    try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      int first = taken.getLocalPort();
      Owner owner = new Owner();
      LocalFileTransfer channel = receiver(owner, 3, null);
      channel.setBindRange(first + "-" + (first + 5));
      channel.startListening(false);
      int port = channel.getLocalPort();
      assertTrue(port > first && port <= first + 5);
      assertTrue(owner.events.get(0).startsWith("[DI] Could not bind server socket: "));
      // After binding from a range, config reports BindExclusively as true.
      assertEquals("true", channel.config(new ConfigOption("BindExclusively")));

      // Stopping clears the listener thread at once. Opening a ServerSocket on the same port then
      // shows the port was released.
      channel.setListening(false);
      assertFalse(channel.isListening());
      assertNull(channel.listenerThread);
      new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
    }
  }

  @Test
  public void sendsTheLocalStreamToThePeer() throws Exception {
    try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      Owner owner = new Owner();
      LocalFileTransfer channel = new LocalFileTransfer(owner, null);
      channel.setState(2);
      byte[] sent = data(200000);
      channel.setInput(new ByteArrayInputStream(sent));
      channel.setRemoteHost("127.0.0.1");
      channel.setRemotePort(peer.getLocalPort());
      // start connects but sends nothing until resume; the 50 ms sleep gives the channel time to
      // fire any early event.
      channel.start();
      try (Socket s = peer.accept()) {
        Thread.sleep(50);
        assertTrue("held until resume", owner.events.isEmpty());
        channel.resume();
        // readAllBytes returns only once the channel closes its side, so the comparison also
        // checks that the sender closed.
        assertArrayEquals(sent, s.getInputStream().readAllBytes());
      }
      owner.awaitEnd();
      assertEquals(Arrays.asList("start0", "end0"), owner.events);
      assertEquals(sent.length, owner.lastTotal);
    }
  }

  @Test
  public void aFailedSendIsReportedBeforeTheEnd() throws Exception {
    try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      Owner owner = new Owner();
      LocalFileTransfer channel = new LocalFileTransfer(owner, null);
      channel.setState(2);
      channel.setInput(new InputStream() {
        @Override
        public int read() {
          // Every read throws, so the send fails with code 305.
          throw new ResponseException(305, "source gone");
        }
      });
      channel.setRemoteHost("127.0.0.1");
      channel.setRemotePort(peer.getLocalPort());
      channel.start();
      try (Socket s = peer.accept()) {
        channel.resume();
        owner.awaitEnd();
      }
      // The error is reported between the start and end events.
      assertEquals(Arrays.asList("start0", "error 305", "end0"), owner.events);
    }
  }

  @Test
  public void receivesLines() throws Exception {
    Owner owner = new Owner();
    LocalFileTransfer channel = receiver(owner, 4, null);
    // Enabling and then disabling the filter leaves the channel reading plain bytes, which is what
    // the sender writes here.
    channel.startFilter(true, 9);
    channel.startFilter(false, 0);
    channel.startListening(false);
    sendAndClose(channel.getLocalPort(), "a\r\nb b\r\n\r\nlast".getBytes("UTF-8"));
    owner.awaitEnd();
    // Lines split on CRLF; the empty line is kept, and the last line, which has no terminator, is
    // fired when the stream ends.
    assertEquals(Arrays.asList("start1", "a", "b b", "", "last", "end1"), owner.events);
  }

  @Test
  public void compressedOnBothEndsArrivesUnchanged() throws Exception {
    Owner receiving = new Owner();
    LocalFileTransfer in = receiver(receiving, 4, null);
    // Both ends use the filter at level 9, and the lines still arrive unchanged.
    in.startFilter(true, 9);
    in.startListening(true);

    StringBuilder text = new StringBuilder();
    List<String> lines = new ArrayList<String>();
    // 20000 lines joined by CRLF, with no terminator after the last, so the last line is fired
    // only when the stream ends.
    for (int i = 0; i < 20000; i++) {
      lines.add("line " + i);
      text.append("line ").append(i).append(i < 19999 ? "\r\n" : "");
    }
    Owner sending = new Owner();
    LocalFileTransfer out = new LocalFileTransfer(sending, null);
    out.setState(2);
    out.startFilter(true, 9);
    out.setInput(new ByteArrayInputStream(text.toString().getBytes("UTF-8")));
    out.setRemoteHost("127.0.0.1");
    out.setRemotePort(in.getLocalPort());
    out.start();
    out.resume();
    sending.awaitEnd();
    // The receiver started held and is resumed only after the sender has finished, so all lines
    // must have waited until then.
    in.resume();
    receiving.awaitEnd();
    // Drops the start and end events, leaving only the fired lines.
    List<String> got = receiving.events.subList(1, receiving.events.size() - 1);
    assertTrue(got.size() + " lines, the last " + got.get(got.size() - 1), lines.equals(got));
    assertEquals(Arrays.asList("start0", "end0"), sending.events);

    // Used again, plain into a stream: the held last line is not fired a second time.
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    int events = receiving.events.size();
    // Waits up to 100 × 50 ms for the channel's state to return to 0 after the first transfer,
    // before reconfiguring it.
    for (int i = 0; i < 100 && in.getState() != 0; i++) {
      Thread.sleep(50);
    }
    in.setState(3);
    in.setOutput(plain);
    in.startListening(false);
    sendAndClose(in.getLocalPort(), "z".getBytes("UTF-8"));
    // Polls until the second transfer's start and end events have been added.
    for (int i = 0; i < 100 && receiving.events.size() < events + 2; i++) {
      Thread.sleep(50);
    }
    assertEquals(Arrays.asList("start1", "end1"), receiving.events.subList(events, receiving.events.size()));
    assertEquals("z", plain.toString("UTF-8"));
  }

  @Test
  public void aFailedWriteIsReportedAs304() throws Exception {
    Owner owner = new Owner();
    // Every write to this stream fails, and the failure is reported as code 304.
    LocalFileTransfer channel = receiver(owner, 3, new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    });
    channel.startListening(false);
    sendAndClose(channel.getLocalPort(), data(10));
    owner.awaitEnd();
    assertEquals(Arrays.asList("start1", "error 304", "end1"), owner.events);
  }
}
