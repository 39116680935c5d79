/*
 * Verifies that the Netty HTTP server answers 408 and closes the connection when a client starts a
 * chunked request body but never finishes it. Setup builds a server with a small read timeout
 * value handed to the connection initializer. Its /test handler echoes the body back, reading it
 * on a single-thread executor. The test writes a partial request over a raw TCP socket, then
 * checks the exact status line, headers and body that follow, and that the connection is closed
 * afterwards.
 */
package org.mule.service.http.netty.impl.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.service.http.netty.impl.message.BaseHttp2Response;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.NoOpResponseStatusCallback;
import org.mule.service.http.netty.utils.TcpTextClient;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

@Issue("W-17413024")
public class ServerReadTimeoutTestCase extends AbstractMuleTestCase {

  /**
   * Kept small so the timeout response arrives after only a short wait.
   */
  private static final long SMALL_READ_TIMEOUT_MILLIS = 100;

  private static final ExecutorService executorService = Executors.newFixedThreadPool(1);

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  private HttpServer httpServer;

  @Before
  public void setup() throws Exception {
    final HttpListenerRegistry listenerRegistry = new HttpListenerRegistry();
    httpServer = NettyHttpServer.builder()
        .withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withHttpListenerRegistry(listenerRegistry)
        .withShutdownTimeout(() -> 5000L)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, true, 30000,
                                                                           SMALL_READ_TIMEOUT_MILLIS, null, 300))
        .build();
    httpServer.start();

    // read the request body on another thread and echo it back
    httpServer.addRequestHandler("/test", (requestContext, responseCallback) -> executorService.submit(() -> {
      // Blocks on the executor thread until the body ends; in the test it never ends, so no echo
      // is written and the only reply is the server's timeout response.
      String asString = IOUtils.toString(requestContext.getRequest().getEntity().getContent());
      responseCallback.responseReady(new BaseHttp2Response(OK, new StringHttpEntity(asString)),
                                     new NoOpResponseStatusCallback());
    }));
  }

  @After
  public void tearDown() {
    // A test may already have stopped the server, so stop is called only when needed, and dispose
    // always runs afterwards.
    if (!httpServer.isStopped()) {
      httpServer.stop();
    }
    httpServer.dispose();
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    // shutdownNow is used rather than shutdown because the handler task from the timeout test may
    // still be blocked reading a body that never completes.
    executorService.shutdownNow();
  }

  @Test
  public void sendPartialRequestShouldTimeout() throws IOException {
    try (TcpTextClient tcpTextClient = new TcpTextClient("localhost", serverPort.getNumber())) {
      // Send a chunked request whose body is never completed
      tcpTextClient.sendString("POST /test HTTP/1.1\n" +
          "Host: localhost:" + serverPort.getNumber() + "\n" +
          "Transfer-Encoding: chunked\n\n" +
          "7\n" +
          "Partial\n");

      // The chunk announces 7 bytes, "Partial", but no terminating zero-size chunk follows, so the
      // body stays open until the read timeout fires. receiveUntil returns the text before the
      // delimiter, which is why the expected header has no trailing CRLF.
      final String header = tcpTextClient.receiveUntil("\r\n\r\n");
      assertThat(header, is("HTTP/1.1 408 Request Timeout\r\n" +
          "Connection: close\r\n" +
          "Content-Length: 23"));
      // A Content-Length of 23 matches the length of "Timeout reading request".
      final String content = tcpTextClient.receiveUntil("\r\n\r\n");
      assertThat(content, is("Timeout reading request"));
      // An empty result shows that the server closed the connection after its reply, as its
      // Connection: close header announced.
      final String nothing = tcpTextClient.receiveUntil("\r\n\r\n");
      assertThat(nothing, is(""));
    }
  }
}
