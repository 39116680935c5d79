/*
 * Checks how the Netty HTTP server handles the case of header names, both in the request a handler
 * sees and in the raw response it writes. Setup starts a server whose /saveRequest handler puts
 * each request into a blocking queue and answers with a header named HeaderWithCase. One test
 * sends a raw request as it is and expects every header name to be lowercased. The other runs the
 * same exchange inside preservingHeaderCase and expects the names exactly as they were sent.
 */
package org.mule.service.http.netty.impl.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.mule.service.http.netty.utils.TestUtils.preservingHeaderCase;
import static org.mule.service.http.netty.utils.TestUtils.sendRawRequestToServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.impl.util.NoOpResponseStatusCallback;
import org.mule.service.http.netty.utils.client.TestSSLNettyClient;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public class ServerHeaderCaseSensitivityTestCase extends AbstractMuleTestCase {

  /**
   * Uses bare \n line endings and mixed-case header names, so the assertions can tell whether the
   * original case survived.
   */
  private static final String A_RAW_REQUEST_WITH_HEADERS =
      "GET /saveRequest HTTP/1.1\n" +
          "Host: localhost\n" +
          "User-Agent: ObviouslyMe\n" +
          "HeaderWithCase: HeaderValue\n" +
          "\n";
  private HttpServer server;
  private HttpListenerRegistry httpListenerRegistry;

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  @Rule
  public TestSSLNettyClient testClient = new TestSSLNettyClient("localhost", serverPort.getNumber());

  /**
   * Filled on the server's handler thread and drained by the tests; take blocks until the handler
   * has run, so the assertions never see an empty queue.
   */
  private final BlockingQueue<HttpRequest> receivedRequests = new LinkedBlockingQueue<>();

  @Before
  public void setup() throws IOException, CertificateException, NoSuchAlgorithmException, CreateException,
      KeyManagementException {
    httpListenerRegistry = new HttpListenerRegistry();
    this.server = NettyHttpServer.builder()
        .withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withShutdownTimeout(() -> 5000L)
        .withHttpListenerRegistry(httpListenerRegistry)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(httpListenerRegistry, true, 30000, 10000, null))
        .build();
    this.server.start();

    this.server.addRequestHandler("/saveRequest", (requestContext, responseCallback) -> {
      receivedRequests.add(requestContext.getRequest());
      // The handler itself adds HeaderWithCase in mixed case, so a lowercase name in the raw
      // response shows that the server rewrote it.
      responseCallback.responseReady(HttpResponse.builder().addHeader("HeaderWithCase", "HeaderValue").build(),
                                     new NoOpResponseStatusCallback());
    }).start();
  }

  @After
  public void tearDown() {
    // Stopping has to come before disposing, and the chained call keeps that order.
    this.server.stop().dispose();
  }

  @Test
  public void receivedRequestLosesHeaderCaseWhenNoPropertySet() throws IOException, InterruptedException {
    final String rawResponse = sendRawRequestToServer(A_RAW_REQUEST_WITH_HEADERS, "localhost", serverPort.getNumber());
    final HttpRequest requestSeenByServer = receivedRequests.take();
    assertThat(requestSeenByServer.getHeaderNames(), containsInAnyOrder("host", "user-agent", "headerwithcase"));

    assertThat(rawResponse, containsString("headerwithcase"));
  }

  @Test
  public void receivedRequestPreserveHeaderCaseWhenPropertySet() {
    preservingHeaderCase(() -> {
      final String rawResponse = sendRawRequestToServer(A_RAW_REQUEST_WITH_HEADERS, "localhost", serverPort.getNumber());
      final HttpRequest requestSeenByServer = receivedRequests.take();
      assertThat(requestSeenByServer.getHeaderNames(), containsInAnyOrder("Host", "User-Agent", "HeaderWithCase"));

      assertThat(rawResponse, containsString("HeaderWithCase"));
    });
  }
}
