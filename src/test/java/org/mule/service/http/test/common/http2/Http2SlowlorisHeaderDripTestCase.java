package org.mule.service.http.test.common.http2;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.Issue;
import org.junitpioneer.jupiter.SetSystemProperty;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.test.common.server.AbstractHttpServerTestCase;

/**
 * Verifies that the server drops an HTTP/2 connection within a bounded window when a client drips bytes while a stream's
 * headers (or frame header) are still incomplete.
 *
 * <p>
 * <b>Verification strategy:</b> black-box behavioural. The server must drop the TCP connection within
 * {@link #MAX_WAIT_FOR_TIMEOUT_MILLIS}. The server read timeout ({@link HttpServerConfiguration.Builder#setReadTimeout(long)})
 * is configured well above that budget, so the tight {@code assertTimeoutPreemptively} budget can only be met when
 * {@code mule.http.server.fullRequestTimeout} is what closes the connection.
 *
 * <p>
 * Raw sockets are used so that the HTTP/2 frames can be crafted and dripped byte by byte.
 */
@Feature("HTTP/2 Support")
@Issue("W-22040113")
@Story("Timeouts")
class Http2SlowlorisHeaderDripTestCase extends AbstractHttpServerTestCase {

  /**
   * HTTP/2 client connection preface. It must be the first bytes on the socket, before any frame,
   * or the server rejects the connection.
   */
  private static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes();

  private static final int TYPE_SETTINGS = 0x04;
  private static final int TYPE_HEADERS = 0x01;

  private static final int FLAGS_NONE = 0x00;
  private static final int FLAG_END_HEADERS = 0x04;
  private static final int FLAG_END_STREAM = 0x01;

  // Matches the fullRequestTimeout configured on each test. MAX_WAIT_FOR_TIMEOUT_MILLIS gives headroom over it while still
  // failing fast when the connection is not closed by the request timeout.
  private static final long FULL_REQUEST_TIMEOUT_MILLIS = 500;
  /**
   * 500 * 4 = 2000 ms. This is long enough for the 500 ms request timeout to fire, but far below
   * the 10 000 ms read timeout.
   */
  private static final long MAX_WAIT_FOR_TIMEOUT_MILLIS = FULL_REQUEST_TIMEOUT_MILLIS * 4;
  // Pause between dripped bytes; much shorter than the request timeout.
  private static final long DRIP_INTERVAL_MILLIS = 50;

  public Http2SlowlorisHeaderDripTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Override
  protected String getServerName() {
    return "http2-slowloris-header-drip-server";
  }

  /**
   * The read timeout is 500 * 20 = 10 000 ms, five times the 2000 ms assertion budget. A close
   * seen inside the budget therefore cannot come from it.
   */
  @Override
  protected HttpServerConfiguration.Builder configureServer(HttpServerConfiguration.Builder builder) {
    // Keep the server-level read timeout well above any test-observable window, so the close does not come from it.
    return builder.setReadTimeout(FULL_REQUEST_TIMEOUT_MILLIS * 20);
  }

  @BeforeEach
  void setup() throws Exception {
    setUpServer();
  }

  /**
   * Client completes the preface + SETTINGS exchange then sends an incomplete HEADERS frame header (length=4096 declared,
   * type=HEADERS, END_HEADERS not set, stream id=1). No payload bytes follow, only dripped bytes. The server must drop the
   * connection.
   */
  @Test
  @SetSystemProperty(key = "mule.http.server.fullRequestTimeout", value = "500")
  void slowHeadersFrameShouldTimeoutParentChannel() {
    // The preemptive variant runs the body on another thread and abandons it when the budget
    // expires. A server that never closes fails the test instead of leaving the endless drip loop
    // hanging.
    Assertions.assertTimeoutPreemptively(Duration.ofMillis(MAX_WAIT_FOR_TIMEOUT_MILLIS), () -> {
      try (Socket socket = new Socket("localhost", port.intValue())) {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        out.write(PREFACE);
        out.flush();

        // Empty SETTINGS (client's own settings are advisory; an empty settings frame is legal).
        writeFrameHeader(out, 0, TYPE_SETTINGS, FLAGS_NONE, 0);
        // SETTINGS is connection-level, so it must use stream id 0.
        out.flush();

        // HEADERS frame declaring a 4096-byte payload without END_HEADERS; the payload is never sent.
        writeFrameHeader(out, 4096, TYPE_HEADERS, FLAGS_NONE, 1);
        out.flush();

        // Bytes keep arriving at every 50 ms, so an idle or per-read deadline never lapses. Only a
        // whole-request deadline can end the connection.
        dripUntilClosedByPeer(out, in);
      }
    });
  }

  /**
   * Same idea but with END_HEADERS set. The client then drips payload bytes. The server must drop the connection.
   */
  @Test
  @SetSystemProperty(key = "mule.http.server.fullRequestTimeout", value = "500")
  void endHeadersSetButPayloadDrippedShouldTimeoutParentChannel() {
    Assertions.assertTimeoutPreemptively(Duration.ofMillis(MAX_WAIT_FOR_TIMEOUT_MILLIS), () -> {
      try (Socket socket = new Socket("localhost", port.intValue())) {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        out.write(PREFACE);
        out.flush();

        writeFrameHeader(out, 0, TYPE_SETTINGS, FLAGS_NONE, 0);
        out.flush();

        // HEADERS frame with END_HEADERS declaring a 4096-byte payload that is then dripped.
        writeFrameHeader(out, 4096, TYPE_HEADERS, FLAG_END_HEADERS, 1);
        out.flush();

        dripUntilClosedByPeer(out, in);
      }
    });
  }

  /**
   * Overlapping-streams case. Client completes a full request on stream 1 - HEADERS with END_HEADERS and END_STREAM, no DATA - so
   * the server can dispatch it. Without waiting for the response, the client then issues a slow-loris HEADERS header for stream 3
   * on the same connection and drips bytes. The server must still drop the connection within the
   * {@link #MAX_WAIT_FOR_TIMEOUT_MILLIS} budget. {@link #slowHeadersFrameShouldTimeoutParentChannel()} covers the single-stream
   * path; this test checks that the behaviour survives a previously completed stream.
   */
  @Test
  @SetSystemProperty(key = "mule.http.server.fullRequestTimeout", value = "500")
  void secondStreamHeaderDripShouldTimeoutAfterFirstStreamCompletes() {
    Assertions.assertTimeoutPreemptively(Duration.ofMillis(MAX_WAIT_FOR_TIMEOUT_MILLIS), () -> {
      try (Socket socket = new Socket("localhost", port.intValue())) {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        out.write(PREFACE);
        out.flush();

        // Empty SETTINGS handshake - client's own settings are advisory.
        writeFrameHeader(out, 0, TYPE_SETTINGS, FLAGS_NONE, 0);
        out.flush();

        // Stream 1 completes request-side immediately: HEADERS with END_HEADERS + END_STREAM and a minimal HPACK payload. No DATA
        // frame.
        byte[] stream1Headers = encodeMinimalHeadersBlock("localhost:" + port);
        // Flags 0x04 | 0x01 = 0x05. Client streams use odd, increasing ids: 1 is the first, and
        // the stalled stream below uses 3, the next valid one.
        writeFrameHeader(out, stream1Headers.length, TYPE_HEADERS, FLAG_END_HEADERS | FLAG_END_STREAM, 1);
        out.write(stream1Headers);
        out.flush();

        // Stream 3 starts a slow-loris HEADERS header without finishing - no payload bytes follow.
        writeFrameHeader(out, 4096, TYPE_HEADERS, FLAGS_NONE, 3);
        out.flush();

        // The server may have a response for stream 1 in flight. Draining after the failed write
        // discards it.
        dripUntilClosedByPeer(out, in);
      }
    });
  }

  /**
   * The client never finishes a frame header: it dribbles bytes of an incomplete header. The server must drop the connection.
   */
  @Test
  @SetSystemProperty(key = "mule.http.server.fullRequestTimeout", value = "500")
  void partialFrameHeaderDripShouldTimeoutParentChannel() {
    Assertions.assertTimeoutPreemptively(Duration.ofMillis(MAX_WAIT_FOR_TIMEOUT_MILLIS), () -> {
      try (Socket socket = new Socket("localhost", port.intValue())) {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        out.write(PREFACE);
        out.flush();

        // Only 5 bytes of the 9-byte frame header: those of the SETTINGS frame a client must start with, declaring a payload
        // of 4098 bytes (683 settings). The dripped zeros complete its stream id 0 and then drip into its payload, so the
        // server never gets a whole frame, and no invalid one that it would close the connection for.
        out.write(0x00);
        // Each byte is flushed on its own so the server sees separate small reads rather than one
        // burst.
        out.flush();
        out.write(0x10);
        out.flush();
        out.write(0x02);
        out.flush();
        out.write(TYPE_SETTINGS);
        out.flush();
        out.write(FLAGS_NONE);
        out.flush();

        dripUntilClosedByPeer(out, in);
      }
    });
  }

  /**
   * Drips a single byte every {@link #DRIP_INTERVAL_MILLIS} until a write fails because the server closed the connection, then
   * drains whatever the server still sent.
   */
  private static void dripUntilClosedByPeer(OutputStream out, InputStream in) throws Exception {
    // A write to a peer that has already closed can still succeed into the local send buffer. The
    // loop keeps dripping until a later write actually fails.
    try {
      while (true) {
        out.write(0);
        out.flush();
        // At 50 ms per byte, about 10 bytes arrive within each 500 ms request timeout window.
        Thread.sleep(DRIP_INTERVAL_MILLIS);
      }
    } catch (IOException expected) {
      // Peer closed. Drain any trailing bytes (e.g., a GOAWAY frame) until end of stream or a connection reset.
      try {
        // Reading to end of stream ensures the close has fully arrived before the test body
        // returns.
        while (in.read() != -1) {
          // keep reading
        }
      } catch (SocketException connectionReset) {
        // Expected when the peer resets the connection.
      }
    }
  }

  /**
   * Writes the 9-byte HTTP/2 frame header: 24-bit big-endian length, type, flags, then a 31-bit
   * stream id. For example, length 4096 becomes 0x00 0x10 0x00, and stream 3 becomes 0x00 0x00
   * 0x00 0x03. Lengths above 0xFFFFFF lose their high bits.
   */
  private static void writeFrameHeader(OutputStream out, int payloadLength, int type, int flags, int streamId)
      throws IOException {
    out.write((payloadLength >>> 16) & 0xFF);
    out.write((payloadLength >>> 8) & 0xFF);
    out.write(payloadLength & 0xFF);
    out.write(type & 0xFF);
    out.write(flags & 0xFF);
    // Masking with 0x7F keeps the reserved top bit of the stream id at zero.
    out.write((streamId >>> 24) & 0x7F);
    out.write((streamId >>> 16) & 0xFF);
    out.write((streamId >>> 8) & 0xFF);
    out.write(streamId & 0xFF);
  }

  /**
   * Builds a minimal HPACK-encoded HEADERS block for the pseudo-headers {@code :method: GET}, {@code :scheme: http},
   * {@code :path: /}, {@code :authority: <authority>}. Suitable for the slow-loris tests where the content of the headers does
   * not matter.
   */
  private static byte[] encodeMinimalHeadersBlock(String authority) throws IOException {
    // US_ASCII replaces any non-ASCII character with '?'.
    byte[] authorityBytes = authority.getBytes(StandardCharsets.US_ASCII);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Indexed Header Field - index 2 (:method GET)
    out.write(0x82);
    // Indexed Header Field - index 6 (:scheme http)
    out.write(0x86);
    // Indexed Header Field - index 4 (:path /)
    out.write(0x84);
    // Literal Header Field with Incremental Indexing - Indexed Name (index 1 = :authority)
    out.write(0x41);
    // Writes the HPACK string length as one byte with the Huffman bit clear. This is only correct
    // for lengths up to 126. For example, "localhost:8080" gives 14, written as 0x0E.
    out.write(authorityBytes.length);
    out.write(authorityBytes);
    return out.toByteArray();
  }
}
