/*
 * The server is built with a 500 ms read timeout, and two handlers are registered. One answers 200
 * after sleeping 1500 ms on a single-thread executor created per test and shut down afterwards.
 * The other answers 200 at once without reading the request. Tests check that a slow handler still
 * gets its 200 through, that a body sent 1500 ms after the headers draws a 408, and that a timeout
 * after the response has gone out yields no second response.
 */
package org.mule.service.http.test.common.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

import io.qameta.allure.Issue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.test.netty.utils.TcpTextClient;

/**
 * Verifies the behavior of the connection read timeout.
 * <p>
 * The {@link HttpServerConfiguration#getReadTimeout()} must apply while the request body is still being read, but must not
 * trigger once the request has been fully read, even if the handler takes longer than the timeout to respond.
 */
@Issue("W-21321115")
public class HttpServerReadTimeoutTestCase extends AbstractHttpServerTestCase {

  /**
   * Passed to setReadTimeout in configureServer; every 1500 ms delay in this class is three times
   * this value.
   */
  private static final long SMALL_READ_TIMEOUT_MILLIS = 500;
  private static final String REQUEST_PATH = "/slow-response-after-full-read";
  private static final String NO_READ_PATH = "/answer-without-reading";
  private ScheduledExecutorService executorService;

  public HttpServerReadTimeoutTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  public void setup() throws Exception {
    // Created fresh before each test, since the AfterEach shuts it down with shutdownNow.
    this.executorService = Executors.newSingleThreadScheduledExecutor();
    setUpServer();

    // The handler returns straight away and responds later from the executor thread, so the whole
    // delay falls after the request has been read.
    server.addRequestHandler(REQUEST_PATH, (reqCtx, respCb) -> {
      executorService.submit(() -> {
        try {
          // 1500 ms, three times the 500 ms read timeout, so a timeout still counting here would
          // fire first.
          long longerThanReadTimeout = 1500;
          Thread.sleep(longerThanReadTimeout);
          HttpResponse res = HttpResponse.builder().statusCode(200).build();
          respCb.responseReady(res, new IgnoreResponseStatusCallback());
        } catch (InterruptedException e) {
          // shutdownNow in the AfterEach interrupts a sleeping task; the interrupt flag is
          // restored and a 500 is still sent so the response is completed.
          Thread.currentThread().interrupt();
          HttpResponse res = HttpResponse.builder().statusCode(500).build();
          respCb.responseReady(res, new IgnoreResponseStatusCallback());
        }
      });
    });

    // Never touches the request entity, so any unread body bytes are still pending when the 200
    // goes out.
    server.addRequestHandler(NO_READ_PATH, (reqCtx, respCb) -> respCb
        .responseReady(HttpResponse.builder().statusCode(200).build(), new IgnoreResponseStatusCallback()));
  }

  @AfterEach
  void shutdownExecutorService() {
    this.executorService.shutdownNow();
  }

  @Override
  protected String getServerName() {
    return "read-timeout-test";
  }

  @Override
  protected HttpServerConfiguration.Builder configureServer(HttpServerConfiguration.Builder builder) {
    // Only the read timeout is changed from the base class's server configuration.
    return builder.setReadTimeout(SMALL_READ_TIMEOUT_MILLIS);
  }

  @Test
  public void readTimeoutShouldNotApplyAfterRequestIsFullyRead() throws Exception {
    try (CloseableHttpAsyncClient httpClient = HttpAsyncClients.createDefault()) {
      httpClient.start();

      SimpleHttpRequest request = SimpleHttpRequest.create("GET", urlForPath(REQUEST_PATH));
      // get() waits for the delayed answer (about 1500 ms); a 200 proves the 500 ms timeout did
      // not fire during handler processing.
      SimpleHttpResponse response = httpClient.execute(request, new IgnoreFutureCallback()).get();

      assertThat(response.getCode(), is(200));
    }
  }

  @Test
  public void readTimeoutShouldApplyWhileReadingRequestBody() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port)) {
      // Each line ends with an explicit \r before the text block's newline, giving CRLF endings;
      // the headers declare 10 body bytes but none follow yet.
      String request = """
        POST %s HTTP/1.1\r
        Host: localhost:%d\r
        Content-Length: 10\r
        \r
        """.formatted(REQUEST_PATH, port);

      // The body is sent only after the read timeout has elapsed, so the server is expected to reply with a 408
      client.sendString(request);
      // Three times the 500 ms read timeout, so the server is still waiting on the body when it
      // expires.
      Thread.sleep(1500);
      // Exactly the 10 declared bytes; by now the 408 is expected to have been written already.
      client.sendString("0123456789");
      String response = client.receiveUntil("\r\n\r\n");

      assertThat(response, containsString("408 Request Timeout"));
    }
  }

  @Test
  public void readTimeoutAfterTheResponseOnlyClosesTheConnection() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port)) {
      // Bounds the two reads below so the test cannot hang indefinitely.
      client.setSoTimeout(5000);
      // Half of the declared body: the handler answers without reading it
      client.sendString("POST %s HTTP/1.1\r\nHost: localhost\r\nContent-Length: 10\r\n\r\n01234".formatted(NO_READ_PATH));
      // The 200 arrives even though only 5 of the 10 declared body bytes were sent.
      assertThat(client.receiveUntil("\r\n\r\n"), containsString("200 OK"));
      // An empty read means nothing follows the 200, such as a 408, once the read timeout expires
      // on the unread remainder.
      assertThat(client.receiveUntil("\r\n\r\n"), is(""));
    }
  }

}
