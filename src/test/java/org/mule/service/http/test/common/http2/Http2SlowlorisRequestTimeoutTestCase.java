package org.mule.service.http.test.common.http2;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleResponseConsumer;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.nio.support.BasicRequestProducer;
import org.apache.hc.core5.http.nio.support.classic.AbstractClassicEntityProducer;
import org.apache.hc.core5.http2.H2StreamResetException;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.internal.matchers.ThrowableCauseMatcher;
import org.junit.internal.matchers.ThrowableMessageMatcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.Issue;
import org.junitpioneer.jupiter.SetSystemProperty;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.service.http.test.common.client.sse.FillAndWaitStream;
import org.mule.service.http.test.common.server.AbstractHttpServerTestCase;
import org.mule.service.http.test.common.util.EchoLikeRequestHandler;

/**
 * Verifies the slow-loris protection on the HTTP/2 transport.
 *
 * <p>
 * This test sends a request body that stalls and verifies that the client's stream is reset by the server within a bounded
 * window and that no connections remain open afterwards.
 */
@Feature("HTTP/2 Support")
@Issue("W-22040113")
@Story("Timeouts")
class Http2SlowlorisRequestTimeoutTestCase extends AbstractHttpServerTestCase {

  private static final String TEST_ENDPOINT = "/test";
  private static final int REQUEST_TIMEOUT_MS = 500;
  // Server socket read timeout is kept well above REQUEST_TIMEOUT_MS so that it is not what closes the stream.
  private static final int READ_TIMEOUT_MS = 10_000;

  /**
   * A single thread runs the blocking body producer. It is shared by every test in the class and
   * only stopped in shutdownExecutor.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  public Http2SlowlorisRequestTimeoutTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Override
  protected String getServerName() {
    return "http2-slowloris-server";
  }

  @Override
  protected HttpServerConfiguration.Builder configureServer(HttpServerConfiguration.Builder builder) {
    // HTTP/1 is off and HTTP/2 is on, so the request can only be served over HTTP/2.
    return builder.setReadTimeout((long) READ_TIMEOUT_MS)
        .setHttp1Config(new Http1ProtocolConfig(false))
        .setHttp2Config(new Http2ProtocolConfig(true));
  }

  @BeforeEach
  void setUp() throws Exception {
    setUpServer();

    server.addRequestHandler(TEST_ENDPOINT, new EchoLikeRequestHandler());
  }

  @AfterAll
  static void shutdownExecutor() {
    // shutdownNow interrupts a producer still blocked writing the stalled body, so the thread does
    // not outlive the class.
    EXECUTOR.shutdownNow();
  }


  /**
   * An HTTP/2 POST whose body stalls after the first part has been sent. The server must reset the stream before the client
   * gives up waiting, and close the connections afterwards.
   */
  @Test
  @SetSystemProperty(key = "mule.http.server.fullRequestTimeout", value = "500")
  void bodyDripOnHttp2StreamShouldTimeout() throws Exception {

    // Try-with-resources closes the client before assertNoActiveConnections runs. Any connection
    // still open after that is held by the server.
    try (CloseableHttpAsyncClient h2Client = HttpAsyncClients.createHttp2Default()) {
      h2Client.start();

      HttpPost request = new HttpPost(urlForPath(TEST_ENDPOINT));
      Latch finishRequest = new Latch();
      InputStream inputStream = new FillAndWaitStream(finishRequest);
      InputStreamRequestProducer bodyProducer =
          new InputStreamRequestProducer(request, inputStream, ContentType.TEXT_PLAIN, EXECUTOR);

      Future<SimpleHttpResponse> respFuture =
          h2Client.execute(bodyProducer, SimpleResponseConsumer.create(), new AbstractHttpServiceTestCase.IgnoreFutureCallback());

      // The server resets the stream while the body is still stalled
      ExecutionException error =
          Assertions.assertThrows(ExecutionException.class, () -> respFuture.get(2000, TimeUnit.MILLISECONDS));
      // If the server never resets, get times out with a TimeoutException, which is not an
      // ExecutionException, so assertThrows fails. The cause must be a stream reset, not a
      // connection failure of another kind.
      MatcherAssert.assertThat(error, ThrowableCauseMatcher
          .hasCause(Matchers.allOf(Matchers.instanceOf(H2StreamResetException.class),
                                   ThrowableMessageMatcher.hasMessage(Matchers.containsString("Stream reset")))));

      // Released only after the reset has been asserted, so the body stays stalled for the whole
      // observed window.
      finishRequest.release();
    }


    assertNoActiveConnections();
  }

  private void assertNoActiveConnections() {
    // The cast only holds when the loaded service is the Netty implementation.
    final AcceptedConnectionChannelInitializer clientChannelHandler = ((NettyHttpServer) server).getClientChannelHandler();
    MatcherAssert.assertThat("There are still open connections, expected none",
                             clientChannelHandler.waitForConnectionsToBeClosed("server", 5_000L, TimeUnit.MILLISECONDS),
                             Matchers.is(true));
  }

  private static class InputStreamRequestProducer extends BasicRequestProducer {

    private static final int INITIAL_BUFFER_SIZE = 1024;

    /**
     * Creates a request producer that sends the content of the given {@link InputStream} as the request body.
     *
     * @param request the {@link HttpRequest} representing the request to be sent to the target.
     */
    public InputStreamRequestProducer(HttpRequest request, InputStream inputStream, ContentType contentType,
                                      Executor executor) {
      // The producer runs produceData on the given executor and buffers output in 1024-byte
      // chunks.
      super(request, new AbstractClassicEntityProducer(INITIAL_BUFFER_SIZE, contentType, executor) {

        @Override
        protected void produceData(ContentType contentType, OutputStream outputStream) throws IOException {
          // This blocks for as long as the input stream blocks, occupying the executor's only
          // thread.
          inputStream.transferTo(outputStream);
        }
      });

    }


  }
}
