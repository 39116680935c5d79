/*
 * Exercises the Netty HTTP server's graceful stop in three ways: whether an in-flight request
 * still completes, whether a persistent HTTP/1.1 connection keeps serving while the server is
 * stopping, and whether stop finishes anyway once the shutdown timeout elapses. Setup builds a
 * fresh server with two handlers and a client for each test. Two latches let the test thread hold
 * the /with-latch handler mid-request while stop is triggered. A single-thread executor runs stop
 * off the test thread, so the test can keep talking to the server while it winds down. Two small
 * matchers read isStopping and isStopped so the tests can poll the server's state.
 */
package org.mule.service.http.netty.impl.server;

import static java.lang.String.format;
import static java.util.concurrent.Executors.newFixedThreadPool;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyString;
import static org.hamcrest.Matchers.is;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;
import static org.mule.runtime.http.api.domain.HttpProtocol.HTTP_1_1;
import static org.mule.tck.junit4.matcher.Eventually.eventually;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.service.http.netty.impl.client.NettyHttpClient;
import org.mule.service.http.netty.impl.message.BaseHttp2Response;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.NoOpResponseStatusCallback;
import org.mule.service.http.netty.utils.TcpTextClient;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

@Issue("W-15867731")
public class ServerGracefulShutdownTestCase extends AbstractMuleTestCase {

  /**
   * One thread is enough because each test submits at most one stop; being static, it is shut down
   * once for the whole class in shutDownExecutor rather than after each test.
   */
  private static final ExecutorService executorService = newFixedThreadPool(1);

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  private HttpServer httpServer;
  private HttpListenerRegistry listenerRegistry;
  private NettyHttpClient httpClient;
  /**
   * Released by the /with-latch handler as soon as it runs, which tells the test that a request is
   * in flight.
   */
  private final Latch requestHandlerStartedLatch = new Latch();
  /**
   * Released by the test to let the blocked /with-latch handler go on and write its response.
   */
  private final Latch requestHandlerCanContinue = new Latch();

  /**
   * A very large default, so the graceful period never runs out during the reuse test;
   * stopOperationFinishesWithConnectionsInflightIfTheTimeoutIsElapsed lowers it to 100.
   */
  private long shutdownTimeoutMillis = 50000000000L;

  private Long getShutdownTimeout() {
    return shutdownTimeoutMillis;
  }

  @AfterClass
  public static void shutDownExecutor() {
    executorService.shutdownNow();
  }

  @Before
  public void setup() throws Exception {
    listenerRegistry = new HttpListenerRegistry();

    // The timeout is passed as a method reference, so the server reads the field's current value
    // whenever it calls the supplier; this is what lets a test change shutdownTimeoutMillis after
    // the server has been built.
    httpServer = NettyHttpServer.builder()
        .withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withHttpListenerRegistry(listenerRegistry)
        .withShutdownTimeout(this::getShutdownTimeout)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, true, 30000,
                                                                           10000, null, 300))
        .build();
    httpServer.start();

    httpServer.addRequestHandler("/with-latch", (requestContext, responseCallback) -> {
      // Signalling must come before blocking, otherwise the test would wait forever on
      // requestHandlerStartedLatch while the handler waits on the test.
      requestHandlerStartedLatch.release();
      try {
        requestHandlerCanContinue.await();
      } catch (InterruptedException e) {
        Assert.fail("Latch await unexpectedly interrupted");
      }

      responseCallback.responseReady(new BaseHttp2Response(OK, new StringHttpEntity("Test body")),
                                     new NoOpResponseStatusCallback());
    });

    // Responds at once with "Test body", which is 9 characters long; the raw TCP tests depend on
    // that length for the content-length they check and the bytes they read.
    httpServer.addRequestHandler("/without-latch", (requestContext, responseCallback) -> {
      responseCallback.responseReady(new BaseHttp2Response(OK, new StringHttpEntity("Test body")),
                                     new NoOpResponseStatusCallback());
    });

    httpClient = NettyHttpClient.builder()
        .withUsingPersistentConnections(true)
        .build();
    httpClient.start();
  }

  @After
  public void tearDown() {
    httpClient.stop();
    // Don't stop the server if it is already stopped, this tests stop the server in some tests case. This performs the stop
    // only in error cases.
    if (!httpServer.isStopped()) {
      httpServer.stop();
    }
    httpServer.dispose();
  }

  @Test
  public void cannotCreateHttpServerWithoutShutdownTimeout() {
    // The builder gets no shutdown timeout supplier here, so build is expected to reject it with
    // an IllegalArgumentException.
    IllegalArgumentException exception = Assert.assertThrows(IllegalArgumentException.class,
                                                             () -> NettyHttpServer.builder()
                                                                 .withServerAddress(new InetSocketAddress(serverPort
                                                                     .getNumber()))
                                                                 .withHttpListenerRegistry(listenerRegistry)
                                                                 .build());

    assertThat(exception.getMessage(), containsString("Shutdown timeout Supplier can't be null"));
  }

  @Test
  public void whenStoppingTheServerInTheMiddleOfARequestItEndsWithoutIssues()
      throws InterruptedException, ExecutionException {
    HttpRequest request = HttpRequest.builder()
        .protocol(HTTP_1_1)
        .method("GET")
        .uri(format("http://localhost:%d/with-latch", serverPort.getNumber()))
        .build();
    // The call returns at once; the response only arrives after the handler is released below.
    CompletableFuture<HttpResponse> future = httpClient.sendAsync(request);

    // Wait for request handler to be in the middle of a request
    requestHandlerStartedLatch.await();

    // Stop the server without waiting for graceful shutdown period
    executorService.submit(httpServer::stop);
    // Now let the response continue flowing in the response handler

    requestHandlerCanContinue.release();
    // Blocks until the response, written after stop was already requested, reaches the client.
    final HttpResponse httpResponse = future.get();

    String bodyAsString = IOUtils.toString(httpResponse.getEntity().getContent());

    assertThat(bodyAsString, containsString("Test body"));
  }

  @Test
  public void canReuseAPersistentConnectionWhileStopping() throws IOException {
    try (TcpTextClient tcpTextClient = new TcpTextClient("localhost", serverPort.getNumber())) {
      // Send the first request. Keep the connection open, it's HTTP 1.1
      tcpTextClient.sendString("GET /without-latch HTTP/1.1\r\n" +
          "Host: localhost:" + serverPort.getNumber() + "\r\n\r\n");

      final String response = tcpTextClient.receiveUntil("\r\n\r\n");
      // Header names arrive lowercased, and 9 is the length of "Test body", so receive(9) reads
      // exactly the body and leaves the connection positioned for another request.
      assertThat(response, containsString("content-length: 9"));
      assertThat(tcpTextClient.receive(9), containsString("Test body"));

      // stop runs on the executor so the test thread stays free to use the open connection while
      // the server is stopping; eventually polls until isStopping reports true.
      executorService.submit(httpServer::stop);
      assertThat(httpServer, eventually(stopping()));

      // Reuse the same connection for a next request
      tcpTextClient.sendString("GET /without-latch HTTP/1.1\r\n" +
          "Host: localhost:" + serverPort.getNumber() + "\r\n\r\n");

      final String response2 = tcpTextClient.receiveUntil("\r\n\r\n");
      assertThat(response2, containsString("content-length: 9"));
      assertThat(tcpTextClient.receive(9), containsString("Test body"));

      // Still stopping
      assertThat(httpServer, is(stopping()));
    }

    // Leaving the try block closes the socket, so no connection is left open, and only then is the
    // server expected to reach the stopped state.
    assertThat(httpServer, eventually(stopped()));
  }

  @Test
  public void stopOperationFinishesWithConnectionsInflightIfTheTimeoutIsElapsed() throws IOException {
    // Set before stop is called, so when the server reads the supplier it gives up on open
    // connections after 100 ms instead of waiting for them.
    shutdownTimeoutMillis = 100;
    try (TcpTextClient tcpTextClient = new TcpTextClient("localhost", serverPort.getNumber())) {
      // Send the first request. Keep the connection open, it's HTTP 1.1
      tcpTextClient.sendString("GET /without-latch HTTP/1.1\r\n" +
          "Host: localhost:" + serverPort.getNumber() + "\r\n\r\n");

      final String response = tcpTextClient.receiveUntil("\r\n\r\n");
      assertThat(response, containsString("content-length: 9"));
      assertThat(tcpTextClient.receive(9), containsString("Test body"));

      // Serve will stop ignoring in flight connections
      httpServer.stop();

      // Waiting for server to stop
      assertThat(httpServer, eventually(stopped()));

      // Reusing the same connection should fail because the connection was dropped instead of honoring in flight
      assertThat(tcpTextClient.receive(1), is(emptyString()));
    }
  }

  /**
   * Matches when isStopped is true; eventually polls it until it matches, and the describeTo text
   * is what appears in a failure message.
   */
  private Matcher<HttpServer> stopped() {
    return new TypeSafeMatcher<HttpServer>() {

      @Override
      public void describeTo(Description description) {
        description.appendText("Server is not stopped");
      }

      @Override
      public boolean matchesSafely(HttpServer httpServer) {
        return httpServer.isStopped();
      }
    };
  }

  /**
   * Same as stopped but based on isStopping, which holds between the call to stop and the server
   * being fully stopped.
   */
  private Matcher<HttpServer> stopping() {
    return new TypeSafeMatcher<HttpServer>() {

      @Override
      public void describeTo(Description description) {
        description.appendText("Server is not stopping");
      }

      @Override
      public boolean matchesSafely(HttpServer httpServer) {
        return httpServer.isStopping();
      }
    };
  }
}
