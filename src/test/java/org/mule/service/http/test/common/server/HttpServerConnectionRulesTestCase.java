/*
 * Checks how a started server handles a raw HTTP/1.1 connection by writing request text over a
 * TcpTextClient socket and reading back response heads. Before each test the server is started and
 * four handlers are registered: a delayed 200, a bodiless 204, one that reads the whole request
 * body, and one that streams a body and then fails it. The handlers report a body read error, or
 * the outcome of sending, through the shared `failure` future, and the tests wait on it for up to
 * five seconds.
 */
package org.mule.service.http.test.common.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.entity.FeedableHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.test.netty.utils.TcpTextClient;

/**
 * The rules of an HTTP/1.1 connection to a server made by the service: pipelined requests, malformed bodies,
 * {@code Expect: 100-continue} and a response body that fails while it is sent.
 */
class HttpServerConnectionRulesTestCase extends AbstractHttpServerTestCase {

  /**
   * Filled by the /read handler with its read exception, or by the /fed send callback with the
   * send failure, or with null when the send succeeded. Only the first completion counts; later
   * ones are ignored.
   */
  private final CompletableFuture<Throwable> failure = new CompletableFuture<>();

  public HttpServerConnectionRulesTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Override
  protected String getServerName() {
    return "connection-rules";
  }

  @BeforeEach
  void setUp() throws Exception {
    setUpServer();
    // The half-second sleep means that if responses were written as each became ready, the 204 of
    // the second pipelined request would come out first.
    server.addRequestHandler("/slow", (context, callback) -> {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      callback.responseReady(HttpResponse.builder().statusCode(200).build(), new IgnoreResponseStatusCallback());
    });
    server.addRequestHandler("/nobody", (context, callback) -> callback
        .responseReady(HttpResponse.builder().statusCode(204).build(), new IgnoreResponseStatusCallback()));
    server.addRequestHandler("/read", (context, callback) -> {
      try {
        // Reading the whole body is what surfaces a malformed chunked body as an IOException. A
        // 200 is still sent after the failure is recorded.
        context.getRequest().getEntity().getBytes();
      } catch (IOException e) {
        failure.complete(e);
      }
      callback.responseReady(HttpResponse.builder().statusCode(200).build(), new IgnoreResponseStatusCallback());
    });
    server.addRequestHandler("/fed", (context, callback) -> {
      // The response is handed over before any body bytes exist, and the entity is fed afterwards
      // on this thread, so sending happens while the body is still being produced.
      FeedableHttpEntity entity = service.getEntityFactory().feedable();
      callback.responseReady(HttpResponse.builder().entity(entity).build(), new ResponseStatusCallback() {

        @Override
        public void responseSendFailure(Throwable throwable) {
          failure.complete(throwable);
        }

        @Override
        public void responseSendSuccessfully() {
          failure.complete(null);
        }
      });
      try {
        entity.feed(ByteBuffer.wrap("part".getBytes()));
        // After four bytes the body ends with an error; the test expects this to reach
        // responseSendFailure rather than responseSendSuccessfully.
        entity.error(new IOException("the body failed"));
      } catch (IOException e) {
        // If feeding or failing the entity itself throws, the future completes exceptionally, so
        // failure.get in the test throws instead of returning.
        failure.completeExceptionally(e);
      }
    });
  }

  @Test
  void pipelinedRequestsAreAnsweredInOrder() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port)) {
      client.setSoTimeout(5000);
      // Both requests go out in one write, before any response is read.
      client.sendString("GET /slow HTTP/1.1\r\nHost: a\r\n\r\nGET /nobody HTTP/1.1\r\nHost: a\r\n\r\n");
      // Each receiveUntil call returns one response head. The 200 of /slow must come before the
      // 204 of /nobody, even though /slow takes half a second longer.
      assertThat(client.receiveUntil("\r\n\r\n"), startsWith("HTTP/1.1 200"));
      assertThat(client.receiveUntil("\r\n\r\n"), startsWith("HTTP/1.1 204"));
    }
  }

  @Test
  void malformedChunkedBodyFailsItsReaderAndClosesTheConnection() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port)) {
      client.setSoTimeout(5000);
      // "ZZZ" stands where a hexadecimal chunk size belongs, so parsing fails on the second chunk
      // after the valid 5-byte "hello" chunk.
      client.sendString("POST /read HTTP/1.1\r\nHost: a\r\nTransfer-Encoding: chunked\r\n\r\n"
          + "5\r\nhello\r\nZZZ\r\nworld\r\n0\r\n\r\n");
      assertThat(failure.get(5, SECONDS), instanceOf(IOException.class));
      // An empty result means the stream ended before any response byte arrived. If the connection
      // had stayed open, the 5-second socket timeout would have thrown instead.
      assertThat(client.receiveUntil("\r\n\r\n"), is(""));
    }
  }

  @Test
  void expectContinueIsAnsweredBeforeTheBodyIsSent() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port)) {
      client.setSoTimeout(5000);
      // Only the head is sent. The 5 body bytes are held back until the interim 100 response
      // arrives.
      client.sendString("POST /read HTTP/1.1\r\nHost: a\r\nExpect: 100-continue\r\nContent-Length: 5\r\n\r\n");
      assertThat(client.receiveUntil("\r\n\r\n"), startsWith("HTTP/1.1 100"));
      client.sendString("hello");
      assertThat(client.receiveUntil("\r\n\r\n"), startsWith("HTTP/1.1 200"));
    }
  }

  @Test
  void failedResponseBodyClosesTheConnection() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port)) {
      client.setSoTimeout(5000);
      client.sendString("GET /fed HTTP/1.1\r\nHost: a\r\n\r\n");
      // The delimiter never occurs in a response, so this reads until the server closes the
      // socket, or the timeout throws. The zero-size last chunk must be absent, which shows that
      // the body was cut off rather than ended normally.
      assertThat(client.receiveUntil("the connection to end"), not(containsString("\r\n0\r\n\r\n")));
      assertThat(failure.get(5, SECONDS), instanceOf(IOException.class));
    }
  }
}
