/*
 * Exercises a Netty HTTP client with response streaming turned on against a TCP server that
 * replies with fixed raw text. By default setUp makes the server send a chunked response that
 * declares a 1-byte chunk, sends "A" and then closes its output, so the body never ends properly.
 * The first test reads that stream and expects the reader to get an IOException. The second test
 * swaps in a complete chunked body, keeps the connection open and makes the shared executor reject
 * tasks, then checks the body can still be read to the end.
 */
package org.mule.service.http.test.netty.impl.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.internal.matchers.ThrowableCauseMatcher;
import org.junit.internal.matchers.ThrowableMessageMatcher;
import org.junitpioneer.jupiter.Issue;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.NettyHttpClient;
import org.mule.service.http.test.common.AbstractHttpTestCase;
import org.mule.service.http.test.netty.tck.ExecutorRule;
import org.mule.service.http.test.netty.utils.server.HardcodedResponseTcpServer;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * This does some basic tests to exercise the response streaming functionality in the client.
 */
public class ClientResponseStreamingTestCase extends AbstractHttpTestCase {

  /**
   * Class-level rule, so one executor serves every test: it backs the client's IO tasks, and the
   * second test tells it to reject tasks.
   */
  @ClassRule
  public static ExecutorRule executorRule = new ExecutorRule();

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  /**
   * Field initializers run in declaration order, so serverPort already exists when its number is
   * read here.
   */
  @Rule
  public HardcodedResponseTcpServer server = new HardcodedResponseTcpServer(serverPort.getNumber());

  private HttpClient client;

  @Before
  public void setUp() throws Exception {
    // Incomplete chunked response: the server closes the connection before the last chunk.
    server.setResponse("HTTP/1.1 200 OK\n" +
        "transfer-encoding: chunked\n" +
        "\n" +
        "1\n" +
        "A");
    // With the output closed, the client sees the connection end while a chunk is still open, so
    // the stream fails rather than waiting for more data.
    server.setCloseOutputAfterResponse(true);
    client = NettyHttpClient.builder()
        .withIOTasksScheduler(executorRule.getExecutor())
        .withResponseStreamingEnabled(true)
        .build();
    // The client must be started before send or sendAsync is used.
    client.start();
  }

  @After
  public void tearDown() {
    // Guards against setUp failing before the client was built.
    if (client != null) {
      client.stop();
    }
  }

  @Test
  public void propagateErrorDuringResponseStreamingToReader() throws IOException, TimeoutException {
    HttpRequest httpRequest = HttpRequest.builder()
        .method("GET")
        .uri(String.format("http://localhost:%d/hello", serverPort.getNumber()))
        .entity(new EmptyHttpEntity())
        .build();

    HttpResponse response = client.send(httpRequest);

    HttpEntity entity = response.getEntity();
    MatcherAssert.assertThat("Response entity must be streaming", entity.isStreaming(), Matchers.is(true));

    InputStream inputStream = entity.getContent();
    // Reads one byte at a time and would stop at -1, but the closing zero-length chunk never
    // arrives, so a read is expected to throw instead.
    IOException exception = Assert.assertThrows(IOException.class, () -> {
      boolean eosReached = false;
      while (!eosReached) {
        eosReached = inputStream.read() == -1;
      }
    });
    // The thrown IOException must wrap another IOException whose message contains "Remotely
    // closed".
    MatcherAssert.assertThat(exception,
        ThrowableCauseMatcher.hasCause(Matchers.allOf(Matchers.instanceOf(IOException.class),
            ThrowableMessageMatcher.hasMessage(Matchers.containsString("Remotely closed")))));
  }

  @Test
  @Issue("W-19679238")
  public void allSchedulersBusyDuringResponseCompletionThenFallbackToSameThread() throws IOException, InterruptedException, ExecutionException {
    // A complete body: one chunk of size 1 holding "A", then the zero-length chunk that ends the
    // stream.
    server.setResponse("HTTP/1.1 200 OK\n" +
        "transfer-encoding: chunked\r\n" +
        "\r\n" +
        "1\r\n" +
        "A\r\n" +
        "0\r\n" +
        "\r\n");
    // The connection stays open, so end of stream can only come from the terminating chunk.
    server.setCloseOutputAfterResponse(false);

    HttpRequest httpRequest = HttpRequest.builder()
        .method("GET")
        .uri(String.format("http://localhost:%d/hello", serverPort.getNumber()))
        .entity(new EmptyHttpEntity())
        .build();

    // Once the server receives the request, the executor rejects its next task.
    server.setOnRequestReceived(() -> executorRule.setRejectNext());

    // sendAsync returns at once, so the rejection armed on the next line is in place before the
    // response completes.
    CompletableFuture<HttpResponse> response = client.sendAsync(httpRequest);

    // Reject another executor task, so the work done when the response completes has to run on the same thread.
    executorRule.setRejectNext();

    HttpEntity entity = response.get().getEntity();
    MatcherAssert.assertThat("Response entity must be streaming", entity.isStreaming(), Matchers.is(true));

    InputStream inputStream = entity.getContent();

    // There is no explicit assertion: the test passes if reading reaches -1 without an exception
    // even though executor tasks were rejected.
    boolean eosReached = false;
    while (!eosReached) {
      eosReached = inputStream.read() == -1;
    }
  }
}
