/*
 * Runs the Netty-backed HTTP server end to end over TLS. setup builds and starts a server with a
 * server SSL context, a maximum header section size of 300 and two handlers: "/path" accepts any
 * method and "/only-get" accepts only GET. Each test then sends requests through the TLS client
 * rule and checks status codes and bodies. The RequestHandlerManager kept from the "/path"
 * registration lets tests stop or dispose that handler. A few tests build extra, never-started
 * servers only to inspect the protocol they report or the handler registration. tearDown stops and
 * disposes the shared server after every test.
 */
package org.mule.service.http.netty.impl.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.mule.service.http.netty.utils.TestUtils.createServerSslContext;

import io.netty.handler.ssl.SslContext;
import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.HttpConstants.Protocol;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.utils.TestHttp2RequestHandler;
import org.mule.service.http.netty.utils.client.TestSSLNettyClient;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public class NettyHttpServerTestCase extends AbstractMuleTestCase {

  /**
   * Field initializers run in declaration order, so this rule must stay above testClient, whose
   * initializer reads serverPort.getNumber().
   */
  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  /**
   * The TLS test client connects to localhost on the same dynamic port the server binds to.
   */
  @Rule
  public TestSSLNettyClient testClient = new TestSSLNettyClient("localhost", serverPort.getNumber());

  private HttpServer server;
  /**
   * Manager returned for the "/path" registration; the stop and dispose tests act on it to change
   * how "/path" is answered.
   */
  private RequestHandlerManager requestHandlerManager;
  /**
   * A fresh registry is created per test and handed to both the builder and the channel
   * initializer, including those of the extra servers built inside tests.
   */
  private HttpListenerRegistry listenerRegistry;

  @Before
  public void setup() throws IOException, NoSuchAlgorithmException, CreateException, KeyManagementException {
    listenerRegistry = new HttpListenerRegistry();

    SslContext serverSslContext = createServerSslContext();
    // Both size-limit tests are built to exceed this value: twenty header pairs for the 413 case
    // and a 315-character URI for the 414 case.
    int maxHeaderSectionSize = 300;
    // The initializer takes the registry, a flag, 30000 and 10000 in the positions the timeout
    // test names as connection and read timeouts in milliseconds, the same SSL context and the
    // header limit; the shutdown timeout is supplied lazily as 5000.
    server =
        NettyHttpServer.builder().withServerAddress(new InetSocketAddress(serverPort.getNumber()))
            .withHttpListenerRegistry(listenerRegistry).withSslContext(serverSslContext)
            .withShutdownTimeout(() -> 5000L)
            .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, true, 30000, 10000,
                                                                               serverSslContext, maxHeaderSectionSize))
            .build();
    server.start();
    requestHandlerManager = server.addRequestHandler("/path", new TestHttp2RequestHandler());
    // Restricting the method set to GET makes other methods on this path answer 405, as
    // sendPostToOnlyGetEndpoint checks.
    server.addRequestHandler(Collections.singleton("GET"), "/only-get", new TestHttp2RequestHandler());
  }

  @After
  public void tearDown() {
    // stop() returns the server, so dispose() is chained on the same instance.
    server.stop().dispose();
  }

  @Test
  public void sendRequestToWrongPathResultsInAResponseWithStatusNotFound()
      throws ExecutionException, InterruptedException, IOException {
    // No handler matches this path, so the server answers 404 instead of reaching a handler.
    HttpResponse notFoundResponse = testClient.sendGet("/not-existent");
    assertThat(notFoundResponse.getStatusCode(), is(HttpStatus.NOT_FOUND.getStatusCode()));
  }

  @Test
  public void twoSimpleGetRequestsToTheSamePathAreRespondedCorrectly()
      throws IOException, ExecutionException, InterruptedException {
    HttpResponse response1 = testClient.sendGet("/path");
    String responseAsString1 = IOUtils.toString(response1.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response1.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(responseAsString1, is("Test body"));

    // Repeating the same request checks that the server still answers correctly after the first
    // exchange has completed.
    HttpResponse response2 = testClient.sendGet("/path");
    String responseAsString2 = IOUtils.toString(response2.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response2.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(responseAsString2, is("Test body"));
  }

  @Test
  public void simpleGetRequestWithInvalidHeaders()
      throws IOException, ExecutionException, InterruptedException {
    MultiMap.StringMultiMap headers = new MultiMap.StringMultiMap();
    // The value contains embedded line feeds and JSON-like text; the test expects the request to
    // be served normally with 200 and the usual body.
    headers.put("x-authentication-properties", "{\n\"key1\":\"value\"\n}");
    HttpResponse response1 = testClient.sendGet("/path", headers);
    String responseAsString1 = IOUtils.toString(response1.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response1.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(responseAsString1, is("Test body"));
  }

  @Test
  public void ifTheRequestHandlerIsStoppedThenWeExpectA503() throws ExecutionException, InterruptedException {
    // Stopping keeps the path registered but unavailable, giving 503; disposing in the next test
    // removes it, giving 404.
    requestHandlerManager.stop();
    HttpResponse response = testClient.sendGet("/path");
    assertThat(response.getStatusCode(), is(HttpStatus.SERVICE_UNAVAILABLE.getStatusCode()));
  }

  @Test
  public void ifTheRequestHandlerIsDisposedThenWeExpectA404() throws ExecutionException, InterruptedException {
    requestHandlerManager.dispose();
    HttpResponse notFoundResponse = testClient.sendGet("/path");
    assertThat(notFoundResponse.getStatusCode(), is(HttpStatus.NOT_FOUND.getStatusCode()));
  }

  @Test
  public void twoSimplePostRequestsToTheSamePathAreRespondedCorrectly()
      throws IOException, ExecutionException, InterruptedException {
    HttpResponse response1 = testClient.sendPost("/path", "This is a Request");
    String responseAsString1 = IOUtils.toString(response1.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response1.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(responseAsString1, is("Test body"));

    HttpResponse response2 = testClient.sendPost("/path", "This is a Request");
    String responseAsString2 = IOUtils.toString(response2.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response2.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(responseAsString2, is("Test body"));
  }

  @Test
  public void sendGetToOnlyGetEndpoint() throws ExecutionException, InterruptedException, IOException {
    HttpResponse response = testClient.sendGet("/only-get");
    String responseAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(responseAsString, is("Test body"));
  }

  @Test
  public void sendPostToOnlyGetEndpoint() throws ExecutionException, InterruptedException, IOException {
    // A POST to a GET-only path is refused with 405 rather than 404, because the path itself is
    // registered.
    HttpResponse response = testClient.sendPost("/only-get", "Test payload");
    assertThat(response.getStatusCode(), is(HttpStatus.METHOD_NOT_ALLOWED.getStatusCode()));
  }

  @Test
  @Issue("W-15816690")
  public void serverWithSslContextReturnsHttpsAsProtocol() throws NoSuchAlgorithmException, CreateException, KeyManagementException {
    // The server is built but never started, so reusing serverPort does not bind a second socket;
    // only getProtocol is checked, and it reports HTTPS when an SSL context was given to the
    // builder.
    SslContext serverSslContext = createServerSslContext();
    final HttpServer serverWithSslContext =
        NettyHttpServer.builder().withServerAddress(new InetSocketAddress(serverPort.getNumber()))
            .withHttpListenerRegistry(listenerRegistry).withSslContext(serverSslContext)
            .withShutdownTimeout(() -> 5000L)
            .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, true, 30000, 10000,
                                                                               serverSslContext))
            .build();
    assertThat(serverWithSslContext.getProtocol(), is(Protocol.HTTPS));
  }

  @Test
  @Issue("W-15816690")
  public void serverWithoutSslContextReturnsHttpAsProtocol() {
    // Without withSslContext and with a null context in the initializer, the reported protocol is
    // HTTP.
    final HttpServer serverWithoutSslContext =
        NettyHttpServer.builder().withServerAddress(new InetSocketAddress(serverPort.getNumber()))
            .withHttpListenerRegistry(listenerRegistry).withShutdownTimeout(() -> 5000L)
            .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, true, 30000, 10000,
                                                                               null))
            .build();
    assertThat(serverWithoutSslContext.getProtocol(), is(Protocol.HTTP));
  }

  @Test
  @Issue("W-15867819")
  public void nonStartedServerDoesNotFailWithNPEToAddARequestHandler() {
    // Built with no client channel handler and never started; adding a handler must still return a
    // manager. The handler lambda never responds because no request reaches it.
    final HttpServer notStartedServer =
        NettyHttpServer.builder()
            .withServerAddress(new InetSocketAddress(serverPort.getNumber()))
            .withShutdownTimeout(() -> 5000L)
            .withHttpListenerRegistry(listenerRegistry)
            .build();
    final RequestHandlerManager manager = notStartedServer.addRequestHandler("/testPath", (request, responseCallback) -> {
    });
    assertThat(manager, is(notNullValue()));
  }

  @Test
  @Issue("W-15631509")
  public void getRequestWithTooLargeEntityReturns413() throws IOException, ExecutionException, InterruptedException {
    MultiMap.StringMultiMap headers = new MultiMap.StringMultiMap();
    // Twenty headers such as "testheader1: testvalue1" total several hundred characters, well
    // above the 300 limit, so the server answers 413 with a "Request entity too large" body.
    for (int i = 1; i <= 20; i++) {
      headers.put("testheader" + i, "testvalue" + i);
    }

    HttpResponse response = testClient.sendGet("/path", headers);
    String responseAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response.getStatusCode(), is(HttpStatus.REQUEST_TOO_LONG.getStatusCode()));
    assertThat(responseAsString, containsString("Request entity too large"));
  }

  @Test
  @Issue("W-15631509")
  public void getRequestWithLongUriReturnsDetailed414() throws IOException, ExecutionException, InterruptedException {
    // "/path" plus 310 'A' characters gives a 315-character URI, above the 300 limit, so the
    // answer is 414 with "Request too long" in the body.
    char[] chars = new char[310];
    Arrays.fill(chars, 'A');
    String longUri = "/path" + new String(chars);

    HttpResponse response = testClient.sendGet(longUri);
    String responseAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(response.getStatusCode(), is(HttpStatus.REQUEST_URI_TOO_LONG.getStatusCode()));
    assertThat(responseAsString, containsString("Request too long"));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLConnection() throws Exception {
    String sslEndpoint = "/path";

    HttpResponse response = testClient.sendGet(sslEndpoint);
    String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

    assertThat("Expected response status code to be 200", response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat("Expected response body", responseBody, is("Test body"));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLRehandshake() throws Exception {
    String sslEndpoint = "/path";

    HttpResponse initialResponse = testClient.sendGet(sslEndpoint);
    assertThat(initialResponse.getStatusCode(), is(HttpStatus.OK.getStatusCode()));

    // The client renegotiates the TLS session between the two requests; the second request must
    // still get 200.
    testClient.reHandshake();

    HttpResponse rehandshakeResponse = testClient.sendGet(sslEndpoint);
    assertThat(rehandshakeResponse.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }
}
