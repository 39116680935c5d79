/*
 * Tests the Netty-based HTTP server end to end over TLS, with a client rule on the same dynamic
 * port. Before each test a server is built with one SSL context, a shared listener registry and a
 * header size limit of 300, then started. After that, handlers are added for "/path" (any method)
 * and "/only-get" (GET only). Each test sends requests through the client and checks the routing,
 * status codes and bodies. The protocol and registration tests build extra servers that are never
 * started. After each test the main server is stopped and disposed.
 */
package org.mule.service.http.test.netty.impl.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.METHOD_NOT_ALLOWED;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.NOT_FOUND;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.REQUEST_TOO_LONG;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.REQUEST_URI_TOO_LONG;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.SERVICE_UNAVAILABLE;
import static org.mule.runtime.http.api.HttpConstants.Protocol.HTTP;
import static org.mule.runtime.http.api.HttpConstants.Protocol.HTTPS;
import static org.mule.service.http.netty.impl.server.NettyHttpServer.builder;

import io.netty.handler.ssl.SslContext;
import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.test.common.AbstractHttpTestCase;
import org.mule.service.http.test.netty.tck.ExecutorRule;
import org.mule.service.http.test.netty.utils.TestHttp2RequestHandler;
import org.mule.service.http.test.netty.utils.TestUtils;
import org.mule.service.http.test.netty.utils.client.TestSSLNettyClient;
import org.mule.tck.junit4.rule.DynamicPort;

public class NettyHttpServerTestCase extends AbstractHttpTestCase {

  /**
   * One executor for the whole class, created by the class rule. It is handed both to the test
   * client and to each channel initializer.
   */
  @ClassRule
  public static ExecutorRule executorRule = new ExecutorRule();

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  /**
   * Built from serverPort's number while the fields are initialised, so this field must stay
   * declared below serverPort, which has to exist by then.
   */
  @Rule
  public TestSSLNettyClient testClient = new TestSSLNettyClient("localhost", serverPort.getNumber(), executorRule.getExecutor());

  private HttpServer server;

  /**
   * Handle for the "/path" handler only, so a test can stop or dispose that handler while the
   * server and "/only-get" keep running.
   */
  private RequestHandlerManager requestHandlerManager;

  /**
   * One registry instance is passed both to the builder and to the channel initializer, so both
   * see the same registered handlers.
   */
  private HttpListenerRegistry listenerRegistry;

  @Before
  public void setup() throws IOException, NoSuchAlgorithmException, CreateException, KeyManagementException {
    listenerRegistry = new HttpListenerRegistry();
    SslContext serverSslContext = TestUtils.createServerSslContext();
    // The 413 and 414 tests size their inputs to go past this limit.
    int maxHeaderSectionSize = 300;
    // The same SSL context goes to the server, which makes its protocol HTTPS, and to the
    // per-connection initializer.
    this.server = builder().withName("test-server").withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withHttpListenerRegistry(listenerRegistry)
        .withSslContext(serverSslContext)
        .withShutdownTimeout(() -> 5000L)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, "test-server", true, 30000, 10000L,
                                                                           serverSslContext, maxHeaderSectionSize, executorRule.getExecutor()))
        .build();
    // Started before the handlers are added; the tests then send requests right after setup
    // returns.
    this.server.start();
    requestHandlerManager = this.server.addRequestHandler("/path", new TestHttp2RequestHandler());
    // Add another endpoint for method not allowed tests
    this.server.addRequestHandler(Collections.singleton("GET"), "/only-get", new TestHttp2RequestHandler());
  }

  @After
  public void tearDown() {
    // Stopping and disposing after every test frees the port, since the next test builds a new
    // server.
    server.stop().dispose();
  }

  @Test
  public void sendRequestToWrongPathResultsInAResponseWithStatusNotFound() throws ExecutionException, InterruptedException, IOException {
    // No handler is registered for this path, so the server answers 404 itself.
    HttpResponse notFoundResponse = testClient.sendGet("/not-existent");
    assertThat(notFoundResponse.getStatusCode(), is(NOT_FOUND.getStatusCode()));
  }

  @Test
  public void twoSimpleGetRequestsToTheSamePathAreRespondedCorrectly() throws IOException, ExecutionException, InterruptedException {
    // Send two sequential requests to the server to ensure it can handle the connection correctly

    // First request
    HttpResponse response1 = testClient.sendGet("/path");
    // The body is read fully as UTF-8 before the status is checked, so the response stream is
    // consumed each time.
    String responseAsString1 = IOUtils.toString(response1.getEntity().getContent(), UTF_8);
    assertThat(response1.getStatusCode(), is(OK.getStatusCode()));
    assertThat(responseAsString1, is("Test body"));

    // Second request
    HttpResponse response2 = testClient.sendGet("/path");
    String responseAsString2 = IOUtils.toString(response2.getEntity().getContent(), UTF_8);
    assertThat(response2.getStatusCode(), is(OK.getStatusCode()));
    assertThat(responseAsString2, is("Test body"));
  }

  @Test
  public void simpleGetRequestWithInvalidHeaders() throws IOException, ExecutionException, InterruptedException {
    // The header value is JSON spread over several lines. The test expects the request still to
    // reach the "/path" handler and get 200 with the normal body.
    MultiMap.StringMultiMap headers = new MultiMap.StringMultiMap();
    headers.put("x-authentication-properties", "{\n"
        + "\"key1\":\"value\"\n"
        + "}");

    HttpResponse response1 = testClient.sendGet("/path", headers);
    String responseAsString1 = IOUtils.toString(response1.getEntity().getContent(), UTF_8);
    assertThat(response1.getStatusCode(), is(OK.getStatusCode()));
    assertThat(responseAsString1, is("Test body"));
  }

  @Test
  public void ifTheRequestHandlerIsStoppedThenWeExpectA503() throws ExecutionException, InterruptedException {
    // After stop the path stays registered but its handler no longer serves, so the server replies
    // 503; compare dispose below, which yields 404.
    requestHandlerManager.stop();
    HttpResponse response = testClient.sendGet("/path");
    assertThat(response.getStatusCode(), is(SERVICE_UNAVAILABLE.getStatusCode()));
  }

  @Test
  public void ifTheRequestHandlerIsDisposedThenWeExpectA404() throws ExecutionException, InterruptedException {
    // Dispose removes the handler registration, so "/path" then behaves like an unknown path.
    requestHandlerManager.dispose();
    HttpResponse notFoundResponse = testClient.sendGet("/path");
    assertThat(notFoundResponse.getStatusCode(), is(NOT_FOUND.getStatusCode()));
  }

  @Test
  public void twoSimplePostRequestsToTheSamePathAreRespondedCorrectly() throws IOException, ExecutionException, InterruptedException {
    // Send two sequential requests to the server to ensure it can handle the connection correctly
    String requestEntityBody = "This is a Request";

    // First request
    HttpResponse response1 = testClient.sendPost("/path", requestEntityBody);
    String responseAsString1 = IOUtils.toString(response1.getEntity().getContent(), UTF_8);
    assertThat(response1.getStatusCode(), is(OK.getStatusCode()));
    assertThat(responseAsString1, is("Test body"));

    // Second request
    HttpResponse response2 = testClient.sendPost("/path", requestEntityBody);
    String responseAsString2 = IOUtils.toString(response2.getEntity().getContent(), UTF_8);
    assertThat(response2.getStatusCode(), is(OK.getStatusCode()));
    assertThat(responseAsString2, is("Test body"));
  }


  @Test
  public void sendGetToOnlyGetEndpoint() throws ExecutionException, InterruptedException, IOException {
    // A GET matches the method set given when "/only-get" was registered.
    HttpResponse response = testClient.sendGet("/only-get");
    String responseAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(response.getStatusCode(), is(OK.getStatusCode()));
    assertThat(responseAsString, is("Test body"));
  }

  @Test
  public void sendPostToOnlyGetEndpoint() throws ExecutionException, InterruptedException, IOException {
    // The path exists but POST is outside its allowed set of methods, so the result is 405 rather
    // than 404.
    HttpResponse response = testClient.sendPost("/only-get", "Test payload");
    assertThat(response.getStatusCode(), is(METHOD_NOT_ALLOWED.getStatusCode()));
  }

  @Test
  @Issue("W-15816690")
  public void serverWithSslContextReturnsHttpsAsProtocol() throws NoSuchAlgorithmException, CreateException, KeyManagementException {
    SslContext serverSslContext = TestUtils.createServerSslContext();
    // The server is only built, not started, so reusing serverPort alongside the running server is
    // never put to the test. This initializer call has no header size argument. Only getProtocol
    // is checked, and it is expected to follow from withSslContext.
    HttpServer serverWithSslContext = builder().withName("test-server").withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withHttpListenerRegistry(listenerRegistry)
        .withSslContext(serverSslContext)
        .withShutdownTimeout(() -> 5000L)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, "test-server", true, 30000, 10000L,
                                                                           serverSslContext, executorRule.getExecutor()))
        .build();
    assertThat(serverWithSslContext.getProtocol(), is(HTTPS));
  }

  @Test
  @Issue("W-15816690")
  public void serverWithoutSslContextReturnsHttpAsProtocol() {
    // No withSslContext call and a null context for the initializer, so the protocol is expected
    // to be HTTP.
    HttpServer serverWithoutSslContext = builder().withName("test-server").withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withHttpListenerRegistry(listenerRegistry)
        .withShutdownTimeout(() -> 5000L)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, "test-server", true, 30000, 10000L,
                                                                           null, executorRule.getExecutor()))
        .build();
    assertThat(serverWithoutSslContext.getProtocol(), is(HTTP));
  }

  @Test
  @Issue("W-15867819")
  public void nonStartedServerDoesNotFailWithNPEToAddARequestHandler() {
    // Built without a client channel handler and never started; only handler registration is
    // tried.
    HttpServer notStartedServer = builder().withName("test-server").withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withShutdownTimeout(() -> 5000L)
        .withHttpListenerRegistry(listenerRegistry)
        .build();
    // The handler does nothing; the test only needs addRequestHandler to return a manager without
    // throwing.
    RequestHandlerManager manager = notStartedServer.addRequestHandler("/testPath", (requestContext, responseCallback) -> {
    });
    assertThat(manager, is(notNullValue()));
  }

  @Test
  @Issue("W-15631509")
  public void getRequestWithTooLargeEntityReturns413() throws IOException, ExecutionException, InterruptedException {
    MultiMap.StringMultiMap headers = new MultiMap.StringMultiMap();
    // Twenty headers such as "testheader1: testvalue1". With separator and line end, headers 1–9
    // take 25 bytes each and 10–20 take 27 each: 225 + 297 = 522 bytes, above the 300 limit, so
    // the server answers 413.
    for (int i = 1; i <= 20; i++) {
      headers.put("testheader" + i, "testvalue" + i);
    }

    HttpResponse response = testClient.sendGet("/path", headers);
    String responseAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(response.getStatusCode(), is(REQUEST_TOO_LONG.getStatusCode()));
    assertThat(responseAsString, containsString("Request entity too large"));
  }

  @Test
  @Issue("W-15631509")
  public void getRequestWithLongUriReturnsDetailed414() throws IOException, ExecutionException, InterruptedException {
    // 310 'A' characters after "/path" make a 315-character URI, past the 300 limit, so the
    // expected answer is 414 with a detail message.
    char[] chars = new char[310];
    Arrays.fill(chars, 'A');
    String longUri = "/path" + new String(chars);

    HttpResponse response = testClient.sendGet(longUri);
    String responseAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(response.getStatusCode(), is(REQUEST_URI_TOO_LONG.getStatusCode()));
    assertThat(responseAsString, containsString("Request too long"));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLConnection() throws Exception {
    String sslEndpoint = "/path";

    // Same request as the plain GET tests; because setup gave the server an SSL context, the
    // exchange runs over TLS.
    HttpResponse response = testClient.sendGet(sslEndpoint);
    String responseBody = IOUtils.toString(response.getEntity().getContent(), UTF_8);

    assertThat("Expected response status code to be 200", response.getStatusCode(), is(OK.getStatusCode()));
    assertThat("Expected response body", responseBody, is("Test body"));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLRehandshake() throws Exception {
    String sslEndpoint = "/path";

    // The first request sets up the TLS session that reHandshake then renegotiates.
    HttpResponse initialResponse = testClient.sendGet(sslEndpoint);
    assertThat(initialResponse.getStatusCode(), is(OK.getStatusCode()));

    // Trigger a re-handshake on the client side
    testClient.reHandshake();

    // Send another request to validate connection after re-handshake
    HttpResponse rehandshakeResponse = testClient.sendGet(sslEndpoint);
    // A 200 here shows the server kept serving after the client renegotiated TLS.
    assertThat(rehandshakeResponse.getStatusCode(), is(OK.getStatusCode()));
  }
}
