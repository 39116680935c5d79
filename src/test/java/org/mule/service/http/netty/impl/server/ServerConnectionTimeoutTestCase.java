/*
 * Checks that the server gives up on an idle keep-alive connection within its connection timeout.
 * The server uses a 500 ms connection timeout and a far larger read timeout, and its "/test"
 * handler echoes the request body from a single-thread executor shared by all tests. The test
 * speaks raw HTTP through a TCP client: two bodyless GETs on one connection each get an empty 200,
 * and the following read must return empty content before 500 ms plus a 50 ms tolerance have
 * passed.
 */
package org.mule.service.http.netty.impl.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.mule.service.http.netty.utils.TestUtils.measuringNanoseconds;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.service.http.netty.impl.message.BaseHttp2Response;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.NoOpResponseStatusCallback;
import org.mule.service.http.netty.utils.TcpTextClient;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

@Issue("W-17464403")
public class ServerConnectionTimeoutTestCase extends AbstractMuleTestCase {

  /**
   * Kept far below the read timeout, so only the connection timeout can end the idle connection
   * within the measured window.
   */
  private static final int SMALL_CONNECTION_TIMEOUT_MILLIS = 500;
  private static final long LARGE_READ_TIMEOUT_MILLIS = 1000000L;
  /**
   * Static and shared by every test; it is shut down once in tearDownClass.
   */
  private static final ExecutorService executorService = Executors.newFixedThreadPool(1);
  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");
  private HttpServer httpServer;

  @Before
  public void setup() throws Exception {
    HttpListenerRegistry listenerRegistry = new HttpListenerRegistry();
    final AcceptedConnectionChannelInitializer initializer =
        new AcceptedConnectionChannelInitializer(listenerRegistry, true, SMALL_CONNECTION_TIMEOUT_MILLIS,
                                                 LARGE_READ_TIMEOUT_MILLIS, null, 300);

    httpServer = NettyHttpServer.builder().withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withHttpListenerRegistry(listenerRegistry).withShutdownTimeout(() -> 5000L)
        .withClientChannelHandler(initializer).build();
    httpServer.start();
    // Echoes the request body back from a separate thread
    httpServer.addRequestHandler("/test", (request, responseCallback) -> {
      // The response is produced on the executor thread, so the callback is completed off the
      // thread that invoked the handler.
      executorService.submit(() -> {
        // Requests in this test carry no body, so the echoed string is empty and the response has
        // content-length 0.
        final String asString = IOUtils.toString(request.getRequest().getEntity().getContent());
        responseCallback.responseReady(new BaseHttp2Response(HttpStatus.OK, new StringHttpEntity(asString)), new NoOpResponseStatusCallback());
      });
    });
  }

  @After
  public void tearDown() {
    // stop is skipped when the server is already stopped, but dispose always runs.
    if (!httpServer.isStopped()) {
      httpServer.stop();
    }
    httpServer.dispose();
  }

  @AfterClass
  public static void tearDownClass() {
    executorService.shutdownNow();
  }

  @Test
  public void sendPartialRequestShouldTimeout() throws IOException {
    try (TcpTextClient tcpTextClient = new TcpTextClient("localhost", serverPort.getNumber())) {
      // Request lines end with a bare LF and a blank line ends the headers; the reply uses CRLF,
      // and receiveUntil returns the header block without its closing "\r\n\r\n".
      tcpTextClient.sendString("GET /test HTTP/1.1\n" +
          "Host: localhost:" + serverPort.getNumber() + "\n\n");
      assertThat(tcpTextClient.receiveUntil("\r\n\r\n"), is("HTTP/1.1 200 OK\r\n" +
          "content-length: 0"));

      // A second request on the same socket shows the connection stayed open after the first
      // response.
      tcpTextClient.sendString("GET /test HTTP/1.1\n" +
          "Host: localhost:" + serverPort.getNumber() + "\n\n");
      assertThat(tcpTextClient.receiveUntil("\r\n\r\n"), is("HTTP/1.1 200 OK\r\n" +
          "content-length: 0"));

      // Times how long the third read blocks; it must yield empty content because no further
      // request was sent.
      final long elapsedNanos = measuringNanoseconds(() -> {
        final String content = tcpTextClient.receiveUntil("\r\n\r\n");
        assertThat(content, is(""));
      });
      // The limit is 500,000,000 + 50,000,000 = 550,000,000 nanoseconds.
      long tolerance = TimeUnit.MILLISECONDS.toNanos(50L);
      final long connectionTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(SMALL_CONNECTION_TIMEOUT_MILLIS);
      assertThat(elapsedNanos, is(lessThan(connectionTimeoutNanos + tolerance)));
    }
  }
}
