/*
 * Checks the limit on how many headers a client request may carry: the default is 100, and after
 * refreshMaxClientRequestHeaders the limit is taken from a system property. A request with more
 * headers than the limit must fail its sendAsync future with an IllegalArgumentException. The
 * client uses persistent connections and talks to a local TestHttpServer on a dynamic port.
 */
package org.mule.service.http.netty.impl.client;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;
import static org.mule.service.http.netty.impl.client.NettyHttpClient.getMaxClientRequestHeaders;
import static org.mule.service.http.netty.impl.client.NettyHttpClient.refreshMaxClientRequestHeaders;

import io.qameta.allure.Issue;

import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.service.http.netty.impl.message.BaseHttp2Response;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.netty.impl.util.NoOpResponseStatusCallback;
import org.mule.service.http.netty.utils.server.TestHttpServer;
import org.mule.tck.junit4.rule.DynamicPort;

public class NettyHttpClientHeaderLimitTestCase {

  private static final int CONNECTION_IDLE_TIMEOUT = 1000;
  private static final int MAX_NUM_HEADERS_DEFAULT = 100;
  /**
   * The system property that the test sets and then clears, read through
   * refreshMaxClientRequestHeaders.
   */
  private static final String MAX_CLIENT_REQUEST_HEADERS_KEY = "mule.http.MAX_CLIENT_REQUEST_HEADERS";

  private HttpClient client;

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  /**
   * Field initialisers run in textual order, so serverPort already holds its number when this rule
   * is built.
   */
  @Rule
  public TestHttpServer testServer = new TestHttpServer("localhost", serverPort.getNumber(), false);

  @Before
  public void setUp() throws Exception {
    client = NettyHttpClient.builder()
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .build();
    client.start();

    // Only "/hello" is handled; the test request targets "/test" and is expected to be rejected
    // before any reply matters.
    testServer.addRequestHandler("/hello", (request, responseSender) -> {
      final HttpEntity helloContent = new StringHttpEntity("Hello from server!");
      responseSender.responseReady(new BaseHttp2Response(OK, helloContent), new NoOpResponseStatusCallback());
    }).start();
  }

  @After
  public void tearDown() {
    // The client is stopped after each test because setUp starts a new one every time.
    client.stop();
  }

  @Issue("W-15642768")
  @Test
  public void testMaxClientRequestHeaders() throws Exception {
    // Verify default value is 100
    assertThat(getMaxClientRequestHeaders(), equalTo(MAX_NUM_HEADERS_DEFAULT));

    // Now set a custom limit (3 headers) to test IllegalArgumentException
    System.setProperty(MAX_CLIENT_REQUEST_HEADERS_KEY, "3");
    // The refresh follows the property change so the limit becomes 3, as the later
    // getMaxClientRequestHeaders assertion confirms.
    refreshMaxClientRequestHeaders();

    // Four headers against a limit of 3: because 4 > 3, the request must be refused.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(String.format("http://localhost:%d/test", serverPort.getNumber()))
        .method("GET")
        .addHeader("Header1", "Value1")
        .addHeader("Header2", "Value2")
        .addHeader("Header3", "Value3")
        .addHeader("Header4", "Value4")  // This exceeds the limit of 3
        .build();

    try {
      // The failure arrives through the future, so get() throws ExecutionException with the real
      // error as its cause.
      client.sendAsync(httpRequest).get();
      fail("The request went out with more headers than the limit");
    } catch (ExecutionException e) {
      // Verify that IllegalArgumentException is thrown when limit is exceeded
      assertTrue(e.getCause() instanceof IllegalArgumentException);
      // Verify the error message reports the exceeded limit
      assertThat(e.getCause().getMessage(), containsString("Exceeded max client request headers limit"));
    }

    // Verify the limit is correctly read from system property
    assertThat(getMaxClientRequestHeaders(), equalTo(3));

    // Clean up
    System.clearProperty(MAX_CLIENT_REQUEST_HEADERS_KEY);
    // Clearing the property and refreshing restores the default of 100, because the limit is read
    // through static methods that later tests also depend on.
    refreshMaxClientRequestHeaders();
  }
}
