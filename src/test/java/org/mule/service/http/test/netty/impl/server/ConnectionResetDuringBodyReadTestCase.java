package org.mule.service.http.test.netty.impl.server;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.test.common.server.AbstractHttpServerTestCase;
import org.mule.service.http.test.netty.utils.NoOpResponseStatusCallback;
import org.mule.service.http.test.netty.utils.ResponseWithoutHeaders;

/**
 * Verifies that a server-side handler blocked reading a request body is unblocked when the client
 * closes the connection mid-body, either with a TCP RST (linger(true, 0)) or with a FIN
 * (shutdownOutput()). If the reader is never unblocked the test fails with a timeout.
 */
@Issue("W-23612974")
public class ConnectionResetDuringBodyReadTestCase extends AbstractHttpServerTestCase {

  /**
   * This bounds only the wait for the handler to be invoked; the read outcome itself gets 10
   * seconds.
   */
  private static final int SMALL_TIMEOUT_MS = 1_000;

  private final Latch requestReceived = new Latch();
  private final CompletableFuture<String> readOutcome = new CompletableFuture<>();

  public ConnectionResetDuringBodyReadTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setup() throws Exception {
    setUpServer();
    server.addRequestHandler("/consume", (requestContext, responseCallback) -> {
      // The latch is released before the body is read, so the test closes the socket only once the
      // handler is about to block on the read.
      requestReceived.release();

      try {
        // This blocks until the whole body arrives, the stream ends or the read fails.
        byte[] bytes = IOUtils.toByteArray(requestContext.getRequest().getEntity().getContent());
        // The prefix records whether the read returned or threw; the tests accept either, because
        // what matters is that it stopped blocking.
        readOutcome.complete("read-returned:" + bytes.length);
        responseCallback.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, new StringHttpEntity("ok")),
                                       new NoOpResponseStatusCallback());
      } catch (IOException e) {
        readOutcome.complete("read-threw:" + e.getMessage());
        responseCallback.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.INTERNAL_SERVER_ERROR,
                                                                  new StringHttpEntity(e.toString())),
                                       new NoOpResponseStatusCallback());
      }
    });
  }

  @Override
  protected String getServerName() {
    return "connection-reset-server";
  }

  @Test
  void connectionResetWhileReadingBodyUnblocksReader() throws Exception {
    Socket socket = openStreamedRequestMidBody();

    try {
      // SO_LINGER with timeout 0 makes the close send a TCP RST instead of a FIN.
      socket.setSoLinger(true, 0);
    } finally {
      // The close runs in finally so the socket is released even if setSoLinger throws; with
      // linger 0 this close sends the RST.
      socket.close();
    }

    // If the reader is still blocked, get throws TimeoutException after 10 seconds and the test
    // fails.
    String outcome = readOutcome.get(10, TimeUnit.SECONDS);
    MatcherAssert.assertThat(outcome, Matchers.startsWith("read-"));
  }

  @Test
  void connectionHalfClosedWhileReadingBodyUnblocksReader() throws Exception {
    Socket socket = openStreamedRequestMidBody();

    try {
      // FIN (graceful write-side close) rather than RST.
      socket.shutdownOutput();

      // The socket stays open while waiting, so only the FIN, not a full close, can end the read.
      String outcome = readOutcome.get(10, TimeUnit.SECONDS);
      MatcherAssert.assertThat(outcome, Matchers.startsWith("read-"));
    } finally {
      socket.close();
    }
  }

  /**
   * Opens a raw TCP connection and sends the headers of a POST request declaring a large
   * Content-Length plus only part of the body, then stops sending, so the handler is left
   * waiting for the rest of the body.
   */
  private Socket openStreamedRequestMidBody() throws Exception {
    Socket socket = new Socket("localhost", port.intValue());
    // TCP_NODELAY sends the partial body at once, without Nagle batching delaying it.
    socket.setTcpNoDelay(true);

    OutputStream out = socket.getOutputStream();
    // The declared Content-Length of 1,000,000 is larger than the 65,536 bytes sent, so the body
    // never completes.
    String requestHeaders = "POST /consume HTTP/1.1\r\n"
        + "Host: localhost:" + port + "\r\n"
        + "Content-Type: application/octet-stream\r\n"
        + "Content-Length: 1000000\r\n"
        + "Connection: close\r\n"
        + "\r\n";
    out.write(requestHeaders.getBytes(StandardCharsets.US_ASCII));
    // Less than the declared 1,000,000 bytes, so the body is never complete.
    out.write(new byte[65536]);
    out.flush();

    // Waits until the handler has been invoked, so it is reading the body when the connection is closed.
    MatcherAssert.assertThat("Request was not received", requestReceived.await(SMALL_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                             Matchers.is(true));

    return socket;
  }
}
