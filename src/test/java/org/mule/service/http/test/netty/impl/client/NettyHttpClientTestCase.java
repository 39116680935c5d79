/*
 * Runs NettyHttpClient end to end against three local servers: a test HTTP server whose path
 * handlers each test adds, a raw TCP server that replies with a preset response and reports how
 * many client connections it holds, and an authentication server for Basic, Digest and NTLM. setUp
 * builds and starts a shared client with persistent connections and the class executor, then
 * registers /hello and /waitForLatch; tearDown stops whatever client the field holds at the end,
 * so tests needing other settings either replace that client or build, start and stop their own.
 * Most tests send with sendAsync, block on get() and assert on status and body, while others
 * assert inside server handlers on the request the client actually produced. Helpers count request
 * bodies on the server side, and two stream classes supply bodies: CursorStream can be moved back
 * to its start through seek, and DummyInputStream reports a given number of bytes without storing
 * any.
 */
package org.mule.service.http.test.netty.impl.client;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.http.api.HttpHeaders.Names.CONTENT_LENGTH;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.BASIC;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.DIGEST;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.ssl.SslContext;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.dns.RoundRobinDnsAddressResolverGroup;
import io.qameta.allure.Description;
import io.qameta.allure.Issue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.streaming.Cursor;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.HttpHeaders;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.netty.impl.client.InetNoopAddressResolverGroup;
import org.mule.service.http.netty.impl.client.NettyHttpClient;
import org.mule.service.http.netty.impl.message.NettyHttpMessage;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.test.netty.tck.ExecutorRule;
import org.mule.service.http.test.netty.utils.NoOpResponseStatusCallback;
import org.mule.service.http.test.netty.utils.ResponseWithoutHeaders;
import org.mule.service.http.test.netty.utils.server.AuthenticationTestServer;
import org.mule.service.http.test.netty.utils.server.HardcodedResponseTcpServer;
import org.mule.service.http.test.netty.utils.server.TestHttpServer;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.probe.PollingProber;

public class NettyHttpClientTestCase extends AbstractMuleTestCase {

  /**
   * Credentials the auth tests send when they expect a 401; they differ from TEST_USERNAME and
   * TEST_PASSWORD, the pair the success cases rely on being accepted.
   */
  public static final String WRONG_USERNAME = "failing";
  public static final String WRONG_PASSWORD = "wrong";
  /**
   * Idle timeout handed to the shared client's builder and reused as the base of the probe
   * deadline in connectionIdleTimeout, which waits this value plus 20.
   */
  private static final int CONNECTION_IDLE_TIMEOUT = 5000;
  /**
   * Credentials the authentication server and the proxy handler are expected to accept; every
   * Basic, Digest and NTLM success assertion in this class depends on this pair.
   */
  private static final String TEST_USERNAME = "testUsername";
  private static final String TEST_PASSWORD = "testPassword";
  /**
   * Read only through the NTLM authentication builders, which are the only builders here that take
   * a domain.
   */
  private static final String TEST_DOMAIN = "ntlmDomain";

  /**
   * Class-level rule whose executor the shared client uses as its IO task scheduler; the clients
   * built inside single tests are not given it.
   */
  @ClassRule
  public static ExecutorRule executorRule = new ExecutorRule();

  /**
   * Rebuilt in setUp for every test and stopped in tearDown. Tests that need another configuration
   * stop it first and assign a new client, so tearDown still stops whatever client the field holds
   * last and only one client is left running per test.
   */
  private HttpClient client;

  /**
   * The port rules are declared before the server rules because the servers call getNumber() in
   * their own field initializers, and Java runs instance field initializers in declaration order;
   * moving a server above its port would read a port that is not yet set.
   */
  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  @Rule
  public DynamicPort authServerPort = new DynamicPort("authServerPort");

  @Rule
  public DynamicPort hardcodedServerPort = new DynamicPort("hardcodedServerPort");

  /**
   * Tests register extra path handlers on this server next to /hello and /waitForLatch from setUp;
   * a handler gets the request context and a callback through which it sends its response.
   */
  @Rule
  public TestHttpServer testServer = new TestHttpServer("localhost", serverPort.getNumber(), false);

  /**
   * Raw TCP server answering with a fixed response string. acceptedCount() shows how many client
   * connections it still holds, which the connection tests read before and after idle periods, and
   * setResponse swaps the reply between requests.
   */
  @Rule
  public HardcodedResponseTcpServer hardcodedResponseTcpServer = new HardcodedResponseTcpServer(hardcodedServerPort.getNumber());

  /**
   * Serves /basic, /digest, /ntlm and /multi-auth. getRequestBody returns the body it received
   * last, so body tests compare it with the text they sent to prove the final, authenticated
   * request carried everything.
   */
  @Rule
  public AuthenticationTestServer authTestServer = new AuthenticationTestServer(authServerPort.getNumber());

  /**
   * Holds the /waitForLatch handler until a test calls release(); responseTimeout depends on this
   * so that the response cannot arrive before the client's timeout fires.
   */
  private Latch serverLatch;

  @Before
  public void setUp() throws Exception {
    // Persistent connections keep the socket open after a response, which persistentConnectionTest
    // checks through the hardcoded server's connection count.
    client = NettyHttpClient.builder()
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .withIOTasksScheduler(executorRule.getExecutor())
        .build();
    // The client must be started before any sendAsync; every client built inside a test is started
    // the same way before use.
    client.start();

    // Answers any method on /hello with 200 and a fixed text and never reads the request body, so
    // the GET and POST tests can assert on the same reply.
    testServer.addRequestHandler("/hello", (request, responseSender) -> {
      HttpEntity helloContent = new StringHttpEntity("Hello from server!");
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, helloContent),
                                   new NoOpResponseStatusCallback());

    }).start();


    // Created before the handler below is registered; the handler reads the field only when a
    // request arrives, so it waits on the latch of the test that is running.
    serverLatch = new Latch();
    testServer.addRequestHandler("/waitForLatch", (request, responseSender) -> {
      try {
        // Blocks the server-side handler until release(). An interrupt is rethrown unchecked
        // because the handler lambda cannot throw checked exceptions.
        serverLatch.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      HttpEntity helloContent = new StringHttpEntity("Hello from server!");
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, helloContent),
                                   new NoOpResponseStatusCallback());

    }).start();

  }

  @After
  public void tearDown() {
    // Stops the current value of client, which includes the replacements assigned by
    // maxConnections and failedAuthRoundFreesItsConnection.
    client.stop();
  }


  @Test
  public void sendGetRequestToExistentPath() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/hello", serverPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // get() blocks until the exchange ends; a failed exchange would surface here as an
    // ExecutionException rather than as a status code to compare.
    HttpResponse response = client.sendAsync(httpRequest).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Hello from server!"));
  }

  @Test
  public void communityEditionDoesNotSupportWebsockets() {
    // No entity is set because the call is expected to throw at once: assertThrows only sees
    // exceptions raised inside its lambda, not failures delivered later through a future, and no
    // handler exists for this path.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/irrelevant", serverPort.getNumber()))
        .method("GET")
        .build();
    // An unstubbed Mockito mock; it only fills the callback parameter.
    WebSocketCallback mockCallback = mock(WebSocketCallback.class);

    UnsupportedOperationException exception =
        assertThrows(UnsupportedOperationException.class,
                     () -> client.openWebSocket(httpRequest, "mockSocketID", mockCallback));

    // containsString checks only this fragment, so extra text before or after it in the message
    // still passes.
    assertThat(exception.getMessage(), containsString("WebSockets are only supported in Enterprise Edition"));
  }

  @Test
  public void sendGetRequestToNonExistentPath() throws Exception {
    // No handler is registered for this path, so the 404 comes from the test server itself and
    // reaches the caller as a normal response, not as a failure.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/not-existent", serverPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();

    assertThat(response.getStatusCode(), is(HttpStatus.NOT_FOUND.getStatusCode()));
  }

  @Test
  public void sendPostRequestToExistentPath() throws Exception {
    // /hello ignores the request body, so this only shows that a POST with a String body completes
    // and returns the handler's text.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/hello", serverPort.getNumber()))
        .method("POST")
        .entity(new StringHttpEntity("Hello from client!"))
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Hello from server!"));
  }

  @Test
  public void sendPostRequestToNonExistentPath() throws Exception {
    // The 404 must come back even though the client has a body to send for a path the server does
    // not serve.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/not-existent", serverPort.getNumber()))
        .method("POST")
        .entity(new StringHttpEntity("Hello from client"))
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();

    assertThat(response.getStatusCode(), is(HttpStatus.NOT_FOUND.getStatusCode()));
  }

  @Test
  public void connectionIdleTimeout() throws ExecutionException, InterruptedException {

    // A separate client whose idle timeout of 500 is a tenth of the shared client's, so its idle
    // connection closes well inside the probe window below.
    int shortTimeout = 500;
    NettyHttpClient shortTimeoutClient = NettyHttpClient.builder()
        .withConnectionIdleTimeout(shortTimeout)
        .withUsingPersistentConnections(true)
        .build();
    shortTimeoutClient.start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/hello", hardcodedServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // Sent to the hardcoded TCP server so the test can watch the connection count rather than the
    // response content.
    HttpResponse response = shortTimeoutClient.sendAsync(httpRequest).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // One accepted connection right after the response: with persistent connections the socket
    // stays open after the exchange.
    assertThat(hardcodedResponseTcpServer.acceptedCount(), is(1));

    // Polls every 10 until acceptedCount drops to 0, meaning the idle client connection was
    // closed; the deadline is 5000 + 20 = 5020, ten times the 500 idle timeout of this client.
    PollingProber.probe(CONNECTION_IDLE_TIMEOUT + 20, 10, () -> {
      return hardcodedResponseTcpServer.acceptedCount() == 0;
    });

    // This client is not the field, so tearDown would not stop it; the test stops it itself.
    shortTimeoutClient.stop();
  }

  @Test
  public void persistentConnectionTest() throws ExecutionException, InterruptedException {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/hello", hardcodedServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // The hardcoded server counts connections, which shows whether the second request opens a new
    // one.
    HttpResponse response1 = client.sendAsync(httpRequest).get();

    assertThat(response1.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(hardcodedResponseTcpServer.acceptedCount(), is(1));

    // A pause of 500 stays far below the shared client's 5000 idle timeout, so the pooled
    // connection should still be open when the second request goes out.
    Thread.sleep(500);

    HttpResponse response2 = client.sendAsync(httpRequest).get();

    assertThat(response2.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // Still 1 after two exchanges: the second request reused the first connection instead of
    // opening another.
    assertThat(hardcodedResponseTcpServer.acceptedCount(), is(1));
  }

  @Test
  public void responseTimeout() {

    // The /waitForLatch handler answers only after the latch is released, so any timeout fires
    // before the response; 30 only keeps the test short.
    int tooShortTimeout = 30;
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/waitForLatch", serverPort.getNumber()))
        .build();

    // The timeout is set per request through HttpRequestOptions and does not change the shared
    // client.
    CompletableFuture<HttpResponse> future = client.sendAsync(httpRequest, HttpRequestOptions.builder()
        .responseTimeout(tooShortTimeout).build());
    // The timeout completes the future exceptionally, so get() throws an ExecutionException whose
    // cause is the TimeoutException instead of returning a response.
    ExecutionException executionException = assertThrows(ExecutionException.class, future::get);

    assertThat(executionException.getCause(), instanceOf(TimeoutException.class));

    // release the waiting server handler
    serverLatch.release();
  }

  @Test
  public void sendNotEmptyBodyRequest() throws Exception {
    // Preemptive Basic on /basic/ sends the credentials with the first request, so the body goes
    // out exactly once and getRequestBody should hold this text unchanged.
    String message = "Hello from client, this is a non streamed request";
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/basic/", authServerPort.getNumber()))
        .method("POST")
        .entity(new StringHttpEntity(message))
        .build();

    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(true)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    // A preemptive 200 means the body arrived in a request the server accepted without a challenge
    // round.
    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(authTestServer.getRequestBody(), is(message));
  }

  @Test
  public void sendStreamedRequest() throws Exception {
    String message = "Hello from client, post request to existing path. This is an stream";
    // The entity is built from the stream alone, unlike the String entity of
    // sendNotEmptyBodyRequest, so this checks that a streamed body reaches the server intact.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/basic/", authServerPort.getNumber()))
        .method("POST")
        .entity(new InputStreamHttpEntity(new ByteArrayInputStream(message.getBytes(UTF_8))))
        .build();

    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(true)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(authTestServer.getRequestBody(), is(message));
    // On success the authentication server answers /basic/ with a fixed JSON text, the same one
    // readContentAsSoonFirstChunkReturned expects.
    String responseBody = getBodyFromResponse(response);
    assertThat(responseBody, is("{\"key1\":\"value1\",\"key2\":\"value2\"}"));
  }

  @Test
  public void sendBasicAuthRequest_preemptive() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/basic/", authServerPort.getNumber()))
        .method("POST")
        .entity(new EmptyHttpEntity())
        .build();

    // Preemptive: the Authorization header rides on the first request, so the server never has to
    // send a 401 challenge.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(true)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void sendBasicAuthRequest_preemptive_fails() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/basic/", authServerPort.getNumber()))
        .method("POST")
        .entity(new EmptyHttpEntity())
        .build();

    // Wrong credentials sent preemptively; the server's 401 comes back to the caller as a normal
    // response, not as a failed future.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(true)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  @Test
  public void sendBasicAuthRequest_nonPreemptive() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/basic", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // Non-preemptive: the first request goes without credentials, the server's 401 challenge makes
    // the client send a second request carrying them, and only that second response reaches the
    // caller.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(false)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  /**
   * Non-preemptive Basic against a server that closes the connection of its 401: the credentials
   * go out on a new exchange.
   */
  @Test
  public void sendBasicAuthRequest_nonPreemptive_connectionClosedWith401() throws Exception {
    // Answers 200 only when Authorization is present; otherwise it sends a Basic challenge
    // together with Connection: close, so the client has to open a new connection for its
    // authenticated retry instead of writing to the one the server is closing.
    testServer.addRequestHandler("/closing401", (request, responseSender) -> responseSender.responseReady(
        request.getRequest().getHeaders().containsKey("Authorization") ? HttpResponse.builder().build()
            : HttpResponse.builder().statusCode(HttpStatus.UNAUTHORIZED.getStatusCode()).addHeader("WWW-Authenticate", "Basic realm=\"Test\"")
                .addHeader("Connection", "close").build(),
        new NoOpResponseStatusCallback())).start();
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(false)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    // buildHttpRequest fills the test server's port into the format string, which is why this URI
    // holds %d.
    HttpResponse response =
        client.sendAsync(buildHttpRequest(HttpMethod.GET, "http://localhost:%d/closing401", new EmptyHttpEntity()), options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void sendBasicAuthRequest_nonPreemptive_fails() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/basic", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // With wrong credentials the retry is answered with 401 again; the client stops there and
    // hands that 401 back.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(false)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  @Test
  public void sendDigestAuthRequest() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/digest", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // No preemptive flag is set for Digest; the client has to answer the server's challenge with a
    // computed response before a 200 can come back.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.DIGEST)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void sendDigestAuthRequest_fails() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/digest", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // Wrong Digest credentials: the computed answer is rejected and the final 401 is returned as a
    // normal response.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(HttpAuthenticationType.DIGEST)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();

    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  @Test
  public void sendNtlmAuthRequest() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/ntlm", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // NTLM needs the dedicated builder for its domain. The handshake takes several request rounds
    // inside one sendAsync, so a 200 here means every round completed.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.HttpNtlmAuthentication.builder()
            .type(NTLM)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .domain(TEST_DOMAIN)
            .build())
        .build();

    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  /**
   * A cursor body is rewound and sent whole again on each round of the NTLM handshake.
   */
  @Test
  public void cursorBodyIsSentWholeOnEveryNtlmRound() throws Exception {
    // A PUT whose body is a CursorStream; between NTLM rounds the client can only send the body
    // again from its start by seeking the cursor, since reading on would give an empty tail.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/ntlm", authServerPort.getNumber()))
        .method("PUT")
        .entity(new InputStreamHttpEntity(new CursorStream("a cursor body".getBytes(UTF_8))))
        .build();

    assertThat(client.sendAsync(httpRequest, ntlmOptions()).get().getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // getRequestBody holds the body of the last request, so an equal text shows that the final,
    // authenticated round carried all 13 bytes rather than a remainder.
    assertThat(authTestServer.getRequestBody(), is("a cursor body"));
  }

  /**
   * When the Authorization headers is not valid, each auth method offered header should be present in the list.
   */
  @Test
  @Issue("W-15631618")
  public void testMultipleWWWHeaders_whenBasicAuthenticationIsInvalid_thenServerShouldRespondWithMultipleWWWAuthenticationHeaders()
      throws Exception {
    // Arrange
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/multi-auth", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // Preemptive Basic with wrong credentials against /multi-auth; the 401 that comes back must
    // keep every WWW-Authenticate value the server offers.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder()
            .type(BASIC)
            .preemptive(true)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
        .build();

    // Act
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    // getAll returns every value stored under the name, not just the first, so each offered scheme
    // can be matched on its own.
    List<String> authenticateHeaders = response.getHeaders().getAll("www-authenticate");

    // Assert
    assertThat(authenticateHeaders, hasItem(containsString("Basic realm=\"Test\"")));
    assertThat(authenticateHeaders, hasItem(containsString("NTLM")));
    // Digest is matched with startsWith and the others with containsString, so the Digest value
    // has to open with its realm.
    assertThat(authenticateHeaders, hasItem(startsWith("Digest realm=\"Test\"")));
    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  /**
   * When the Authorization headers is not valid, each auth method offered header should be present in the list.
   */
  @Test
  @Issue("W-15631618")
  public void testMultipleWWWHeaders_whenDigestAuthenticationIsInvalid_thenServerShouldRespondWithMultipleWWWAuthenticationHeaders()
      throws Exception {
    // Arrange
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/multi-auth", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // Same checks as the Basic case but after a Digest attempt: the offered challenges must reach
    // the caller whichever scheme the client tried.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder()
            .type(DIGEST)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
        .build();

    // Act
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    // Read from the 401 the Digest attempt ended with, after the client's own challenge handling.
    List<String> authenticateHeaders = response.getHeaders().getAll("www-authenticate");

    // Assert
    assertThat(authenticateHeaders, hasItem(containsString("Basic realm=\"Test\"")));
    assertThat(authenticateHeaders, hasItem(containsString("NTLM")));
    assertThat(authenticateHeaders, hasItem(startsWith("Digest realm=\"Test\"")));
    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  /**
   * When the authentication is valid, the server responds with 200.
   */
  @Test
  @Issue("W-15631618")
  public void testMultipleWWWHeaders_whenAuthenticationIsValid_thenServerShouldRespondWith200() throws Exception {
    // Arrange
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/multi-auth", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // The NTLM-specific builder is given type BASIC with the accepted credentials and a domain;
    // the server answers 200.
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.HttpNtlmAuthentication.builder()
            .type(BASIC)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .domain(TEST_DOMAIN)
            .build())
        .build();

    // Act
    HttpResponse response = client.sendAsync(httpRequest, options).get();

    // Assert
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void sendEmptyBodyAndGet_noContentLength() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/emptyBody", serverPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();
    // Removes /hello and /waitForLatch so that only the handler registered below serves this test.
    testServer.removeAllHandlers();
    testServer.addRequestHandler("/emptyBody", (request, responseSender) -> {
      NettyHttpMessage nettyHttpMessage = (NettyHttpMessage) request.getRequest();
      // A GET with an empty entity must go out with no Content-Length header at all; the assertion
      // runs inside the server handler.
      assertThat("Content-Length is present when it should be missing",
                 nettyHttpMessage.containsHeader(CONTENT_LENGTH.toString()), is(false));

      // The handler still answers, so the client's get() below can complete.
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, new EmptyHttpEntity()),
                                   new NoOpResponseStatusCallback());
    });

    // The response is not inspected: the checks that matter ran on the server while the request
    // was handled.
    client.sendAsync(httpRequest).get();
  }

  @Test
  public void sendEmptyBodyAndPost_contentLengthPresentAndZero() throws Exception {
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/emptyBody", serverPort.getNumber()))
        .method("POST")
        .entity(new EmptyHttpEntity())
        .build();
    // Same clean slate as the GET test, so the two empty-body cases differ only in the method.
    testServer.removeAllHandlers();
    testServer.addRequestHandler("/emptyBody", (request, responseSender) -> {
      NettyHttpMessage nettyHttpMessage = (NettyHttpMessage) request.getRequest();
      // A POST with an empty entity, unlike a GET, must declare its empty body.
      assertThat("Content-Length is missing when it should be present",
                 nettyHttpMessage.containsHeader(CONTENT_LENGTH.toString()), is(true));
      // The header value is parsed as an integer so that a padded or differently formatted zero
      // would still compare equal to 0.
      assertThat("Content-Length should be 0", Integer.valueOf(nettyHttpMessage.getHeaderValue(CONTENT_LENGTH.toString())),
                 is(0));
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, new EmptyHttpEntity()),
                                   new NoOpResponseStatusCallback());
    });

    client.sendAsync(httpRequest).get();
  }

  @Test
  public void readContentAsSoonFirstChunkReturned() throws Exception {
    // Non-preemptive Basic on /basic, so the body read below belongs to the authenticated second
    // response.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/basic", authServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(false)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    // handle receives either the response or an error. Reading the body can throw IOException,
    // which is wrapped in CompletionException because the lambda cannot throw checked exceptions.
    client.sendAsync(httpRequest, options).handle((response, e) -> {
      try {
        return getBodyFromResponse(response);
      } catch (IOException e1) {
        throw new CompletionException(e1);
      }
    }).whenComplete((result, error) -> {
      // If this assertion throws, whenComplete completes its own stage with that error and the
      // final get() rethrows it inside an ExecutionException, so a wrong body still fails the
      // test.
      assertThat(result, is("{\"key1\":\"value1\",\"key2\":\"value2\"}"));
    }).get();

  }

  @Test
  public void maxConnections() throws Exception {
    // The shared client from setUp is stopped before the field is replaced, so tearDown is left
    // with only the new one.
    client.stop();
    // Capped at one connection; this client gets no IO scheduler from the class rule.
    client = NettyHttpClient.builder()
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .withMaxConnections(1)
        .build();
    client.start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/hello", hardcodedServerPort.getNumber()))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    // get() waits for the whole exchange, so the single connection is back in the pool before the
    // second send asks for one.
    client.sendAsync(httpRequest).get();

    // with a single allowed connection, the second request has to reuse the first one
    client.sendAsync(httpRequest).get();
  }

  /**
   * An NTLM round that fails in the client, on a type 2 message that is not NTLMSSP, ends its
   * exchange and frees the only connection the client may open for the next request.
   */
  @Test
  public void failedAuthRoundFreesItsConnection() throws Exception {
    // The shared client is stopped and replaced by one limited to a single connection; the other
    // settings are left to the builder.
    client.stop();
    client = NettyHttpClient.builder().withMaxConnections(1).build();
    client.start();
    // A raw 401 with an NTLM challenge and Content-Length: 0, so the client knows the 401 has no
    // body to wait for.
    hardcodedResponseTcpServer
        .setResponse("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM bm90LW50bG0=\r\nContent-Length: 0\r\n\r\n");
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/hello", hardcodedServerPort.getNumber()))
        .method("GET")
        .build();
    HttpRequestOptions options = ntlmOptions();

    // The NTLM round fails inside the client and completes the future exceptionally, so get()
    // throws ExecutionException.
    assertThrows(ExecutionException.class, () -> client.sendAsync(httpRequest, options).get());

    // The hardcoded reply becomes a plain empty 200 for the follow-up request.
    hardcodedResponseTcpServer.setResponse("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
    // With one connection allowed, this send can proceed only once the failed exchange gave its
    // connection back; the 5 second limit turns a leaked connection into a TimeoutException
    // instead of a hung test.
    assertThat(client.sendAsync(httpRequest).get(5, SECONDS).getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void expectationFailed() throws Exception {
    // Answers 417 whatever the request holds.
    testServer.addRequestHandler("/headerExpectationFailed", (request, responseSender) -> {
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.EXPECTATION_FAILED, new EmptyHttpEntity()),
                                   new NoOpResponseStatusCallback());

    }).start();

    // Expect carries a value other than 100-continue; the test only asserts that the server's 417
    // reaches the caller as the response.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/headerExpectationFailed", serverPort.getNumber()))
        .addHeader("Expect", "wrongValue")
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.EXPECTATION_FAILED.getStatusCode()));
  }

  @Test
  public void requestBodyNotSendOn417() throws Exception {
    // Same unconditional 417 handler as in expectationFailed, registered again because each test
    // starts with only the setUp handlers.
    testServer.addRequestHandler("/headerExpectationFailed", (request, responseSender) -> {
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.EXPECTATION_FAILED, new EmptyHttpEntity()),
                                   new NoOpResponseStatusCallback());

    }).start();

    // Any read of this body throws: only read() is overridden, and InputStream's default bulk read
    // calls read(), so the exchange ends with the 417 only if no body read fails into the future.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/headerExpectationFailed", serverPort.getNumber()))
        .addHeader("Expect", "wrongValue")
        .method("GET")
        .entity(new InputStreamHttpEntity(new InputStream() {

          @Override
          public int read() throws IOException {
            // The message names what went wrong should the client pull the body.
            throw new IOException("Payload should not be consumed");
          }
        }))
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.EXPECTATION_FAILED.getStatusCode()));
  }


  @Test
  public void requestBodySentAfter100Continue() throws Exception {
    String serverResponse = "Hello from server";
    // Answers 200 with its text at once and sends no interim 100 first.
    testServer.addRequestHandler("/100Continue", (request, responseSender) -> {
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, new StringHttpEntity(serverResponse)),
                                   new NoOpResponseStatusCallback());

    }).start();

    // A GET with a body and Expect: 100-continue; since the handler never sends 100, the client
    // must not stall waiting for one and must return the 200 with its body.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/100Continue", serverPort.getNumber()))
        .addHeader("Expect", HttpHeaderValues.CONTINUE.toString())
        .method("GET")
        .entity(new StringHttpEntity("Hello From Client"))
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(getBodyFromResponse(response), is(serverResponse));
  }

  @Test
  @Issue("W-15631467")
  public void testExpectContinueBehavior() throws Exception {
    // Sends an interim 100 when Expect is present, then the final 200, both through the same
    // callback.
    testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {

      // the server does not read the request body before 100 continue
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        // This first responseReady carries only the interim 100; the client has to keep waiting
        // for the final response that follows on the same exchange.
        responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }
      // Server processes the request and sends response
      HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
      responseSender.responseReady(
                                   new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, responseContent),
                                   new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(new StringHttpEntity("This is the body of the request."))
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // The body checked is the one of the final 200, so the interim 100 must not be mistaken for
    // the answer.
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Request processed successfully!"));
  }

  /**
   * Non-preemptive Basic with Expect: 100-continue and a body that can be read once: the server
   * answers 100 Continue, takes the body and then asks for credentials, and the authenticated
   * round carries the whole body again.
   */
  @Test
  public void expectContinueBodyIsSentAgainWithTheCredentials() throws Exception {
    // A plain stream that is not a Cursor, so the client cannot seek it; the assertion still
    // expects all 14 bytes on the authenticated round.
    assertExpectContinueBodyIsSentAgainWithTheCredentials(new ByteArrayInputStream("the whole body".getBytes(UTF_8)));
  }

  /**
   * The same with a cursor body: the body written after 100 Continue leaves the cursor open, to be rewound for the
   * authenticated round.
   */
  @Test
  public void expectContinueCursorBodyIsSentAgainWithTheCredentials() throws Exception {
    // 14 bytes again, but this time the client can seek the cursor back to its start for the
    // second round.
    assertExpectContinueBodyIsSentAgainWithTheCredentials(new CursorStream("the whole body".getBytes(UTF_8)));
  }

  private void assertExpectContinueBodyIsSentAgainWithTheCredentials(InputStream body) throws Exception {
    // Registered anew on each call, so both tests that use this helper get the same /expectAuth
    // handler.
    testServer.addRequestHandler("/expectAuth", (request, responseSender) -> {
      if (request.getRequest().getHeaders().containsKey("Authorization")) {
        // The authenticated round: count the body and report its length, which the caller compares
        // with 14.
        consumeContentAndRespond(request, responseSender);
      } else {
        // Answered once the whole body is in, so that the next round is not sent while the body still goes out.
        readWholeBody(request);
        // The Basic challenge is sent only after the body is in, turning the exchange into a
        // non-preemptive retry.
        responseSender.responseReady(HttpResponse.builder().statusCode(HttpStatus.UNAUTHORIZED.getStatusCode())
            .addHeader("WWW-Authenticate", "Basic realm=\"Test\"").build(), new NoOpResponseStatusCallback());
      }
    }).start();
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectAuth", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(new InputStreamHttpEntity(body))
        .build();
    HttpRequestOptions options = HttpRequestOptions.builder()
        .authentication(HttpAuthentication.builder().type(BASIC)
            .preemptive(false)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
        .build();

    // Non-preemptive Basic with the Expect header set, so the body goes out once before the
    // challenge and once more with the credentials.
    HttpResponse response = client.sendAsync(httpRequest, options).get();

    // "the whole body" is 14 bytes in UTF-8, so this reply shows the authenticated round carried
    // all of it.
    assertThat(getBodyFromResponse(response), is("Request length was: 14"));
  }

  @Test
  @Issue("W-16935919")
  public void testExpectContinueBehaviorWithTransferEncodingChunked() throws Exception {

    // The handler counts every body byte and replies with the total; it sends no interim 100
    // itself.
    testServer.addRequestHandler("/expectContinue", NettyHttpClientTestCase::consumeContentAndRespond)
        .start();

    // 64 * 1024 * 1024 = 67108864 bytes of generated data, far more than one write, so the body
    // goes out in many chunks.
    int chunkedPayloadSize = 64 * 1024 * 1024;
    // The chunked transfer-encoding header is set on the request by hand, and the entity is a
    // DummyInputStream built without a length.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .addHeader("transfer-encoding", "chunked")
        .entity(new InputStreamHttpEntity(new DummyInputStream(chunkedPayloadSize)))
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    // consumeContentAndRespond counts every byte received, so the reply must read exactly
    // 67108864.
    assertThat(responseContentAsString, equalTo("Request length was: " + chunkedPayloadSize));
  }

  @Test
  @Issue("W-18706728")
  @Description("Validates that uri that requires DNS resolution is correctly resolved and response is correctly retrieved")
  public void testDnsResolution() throws Exception {
    // Talks to a public HTTPS host, so the test needs outside network access and working name
    // resolution; the shared client has no proxy and therefore resolves through its round-robin
    // DNS resolver group.
    HttpRequest httpRequest = HttpRequest.builder()
        .uri("https://www.salesforce.com/")
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    HttpResponse response = client.sendAsync(httpRequest).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }


  @Test
  @Issue("W-17142270")
  public void testExpectContinueBehaviourWithNonStreamingBody() throws Exception {
    // Counted down at the end of the handler, so the test can wait for the handler to finish and
    // not only for the response.
    CountDownLatch latch = new CountDownLatch(1);
    String bodyContent = "This is the body of the streaming request.";
    // A non-streaming entity; getContent builds a fresh stream on each call, so the same body can
    // be read more than once.
    HttpEntity requestEntity = new HttpEntity() {

      @Override
      public boolean isStreaming() {
        return false;
      }

      public boolean isComposed() {
        return false;
      }

      @Override
      public InputStream getContent() {
        // New stream per call, unlike the streaming test below, whose single stream is used up
        // after one read.
        return new ByteArrayInputStream(bodyContent.getBytes(UTF_8));
      }

      @Override
      public byte[] getBytes() {
        return bodyContent.getBytes(UTF_8);
      }

      @Override
      public Collection<HttpPart> getParts() {
        return List.of();
      }

      public Optional<Long> getLength() {
        // String.length() counts chars, but the text is ASCII, so it equals the 42 UTF-8 bytes
        // that getBytes returns.
        return Optional.of((long) bodyContent.length());
      }
    };

    // Sends 100 when Expect is present, then 200, and only then releases the latch.
    testServer.addRequestHandler("/100Continue", (request, responseSender) -> {
      // the server does not read the request body before 100 continue
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }
      // Server processes the request and sends response
      HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
      responseSender.responseReady(
                                   new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, responseContent),
                                   new NoOpResponseStatusCallback());
      latch.countDown();
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/100Continue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(requestEntity)
        .build();

    // The entity declares itself non-streaming with a known length of 42, which is the case this
    // test exercises with Expect: 100-continue.
    CompletableFuture<HttpResponse> responseFuture = client.sendAsync(httpRequest);

    HttpResponse response = responseFuture.get();
    // Waits past get(): the handler counts down only after both responseReady calls returned, so
    // it did not fail between them.
    latch.await();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Request processed successfully!"));

  }

  @Test
  @Issue("W-16935919")
  public void testExpectContinueBehaviourWithStreamingBody() throws Exception {
    // Same role as in the non-streaming test: waits for the handler to run to its end.
    CountDownLatch latch = new CountDownLatch(1);
    String bodyContent = "This is the body of the request.";
    // One stream shared by every getContent call; once read it stays at its end, so the body can
    // be sent only once.
    InputStream bodyStream = new ByteArrayInputStream(bodyContent.getBytes(UTF_8));
    HttpEntity requestEntity = new HttpEntity() {

      @Override
      public boolean isStreaming() {
        return true;
      }

      public boolean isComposed() {
        return false;
      }

      @Override
      public InputStream getContent() {
        return bodyStream;
      }

      @Override
      public byte[] getBytes() {
        // getBytes returns an empty array while getContent returns the real body, so only a path
        // that reads the stream sends the text.
        return new byte[0];
      }

      @Override
      public Collection<HttpPart> getParts() {
        return List.of();
      }

      public Optional<Long> getLength() {
        // No length is known, so the client cannot declare the body size up front.
        return Optional.empty();
      }
    };

    testServer.addRequestHandler("/100Continue", (request, responseSender) -> {
      // the server does not read the request body before 100 continue
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }
      // Server processes the request and sends response
      HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
      responseSender.responseReady(
                                   new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, responseContent),
                                   new NoOpResponseStatusCallback());
      latch.countDown();
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/100Continue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(requestEntity)
        .build();

    CompletableFuture<HttpResponse> responseFuture = client.sendAsync(httpRequest);

    // get() waits for the final 200; the latch then confirms the handler finished both responses.
    HttpResponse response = responseFuture.get();
    latch.await();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Request processed successfully!"));

  }

  @Test
  @Issue("W-15631467")
  public void testClientClosesConnectionAfter100Continue() throws Exception {
    // Sends 100 and then a 200 whose text says the client should not have received it.
    testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }
      // If this part is sent, it indicates that the client did not close the connection as expected
      HttpEntity responseContent = new StringHttpEntity("This message should not be sent!");
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, responseContent),
                                   new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(new StringHttpEntity("This is the body of the request."))
        .build();

    // The request is started and cancelled right away, before the server can answer.
    CompletableFuture<HttpResponse> responseFuture = client.sendAsync(httpRequest);

    // Simulate the client not reading the body and canceling the request
    responseFuture.cancel(true);

    // CompletableFuture.get on a cancelled future throws CancellationException, so fail runs only
    // if get returned a response instead.
    try {
      responseFuture.get();
      fail("Expected the client to close the connection and not receive a response");
    } catch (CancellationException e) {
      // Expected exception because the request was cancelled
    }
  }


  @Test
  @Issue("W-15631467")
  public void testServerIgnoresExpect100Continue() throws Exception {
    // Never sends 100; the client must treat the direct 200 as the final answer and not wait for
    // an interim response.
    testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
      // The server skips intermediate status code and directly sends the response
      HttpEntity responseContent = new StringHttpEntity("Server ignored 100-continue.");
      responseSender.responseReady(
                                   new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, responseContent),
                                   new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(new StringHttpEntity("This is the body of the request."))
        .build();

    // The client still sends the POST with its body; the test only checks the 200 and its text.
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Server ignored 100-continue."));

  }

  @Test
  @Issue("W-15631467")
  public void testServerRejectsWith417ExpectationFailed() throws Exception {
    // Rejects with 417 and a body, which the client must return as the response with its body.
    testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
      // The server rejects the request with 417 Expectation Failed
      HttpEntity responseContent = new StringHttpEntity("Expectation failed.");
      responseSender.responseReady(
                                   new ResponseWithoutHeaders(HttpConstants.HttpStatus.EXPECTATION_FAILED, responseContent),
                                   new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(new StringHttpEntity("This is the body of the request."))
        .build();

    // A 417 is handed back as a normal response, not as a failed future.
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.EXPECTATION_FAILED.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Expectation failed."));
  }


  @Test
  @Issue("W-15631467")
  public void testServerSendsErrorAfter100Continue() throws Exception {
    // Sends 100 and then a 500 with a body.
    testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }
      // Server sends a server error (500 Internal Server Error) after sending 100 Continue
      HttpEntity errorContent = new StringHttpEntity("Internal Server Error.");
      responseSender
          .responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.INTERNAL_SERVER_ERROR, errorContent),
                         new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue")
        .entity(new StringHttpEntity("This is the body of the request."))
        .build();

    // The 500 after the interim 100 comes back as a regular response with its text intact.
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode()));
    String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContentAsString, is("Internal Server Error."));
  }


  @Test
  @Issue("W-15631467")
  public void testExpectContinueWithNewLineSeparator() throws Exception {
    // Same 100-then-200 handler as in testExpectContinueBehavior.
    testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }
      // Server processes the request and sends a response
      HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
      responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK, responseContent),
                                   new NoOpResponseStatusCallback());
    }).start();

    // The Expect value carries a trailing space and newline; the handler answers 200 either way,
    // so the test checks that this value neither breaks the request nor stalls the client.
    HttpRequest httpRequestNewLine = HttpRequest.builder()
        .uri(format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue \n")
        .entity(new StringHttpEntity("This is the body of the request using \\n line separator."))
        .build();


    HttpResponse responseNewLine = client.sendAsync(httpRequestNewLine).get();
    assertThat(responseNewLine.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContentNewLine = IOUtils.toString(responseNewLine.getEntity().getContent(), UTF_8);
    assertThat(responseContentNewLine, is("Request processed successfully!"));

  }

  @Test
  @Issue("W-15631644")
  public void sendsSeveralLargeRequestStreamInParallel() throws ExecutionException, InterruptedException, IOException {
    // (1 << 30) - 1 = 1073741823 bytes per request, one byte under 1 GiB, which stays within the
    // int counters of DummyInputStream and consumeContentAndRespond; 16 such requests stream about
    // 16 GiB in all.
    int requestLength = (1 << 30) - 1;
    sendMultipleStreamingRequestsInParallel(16, requestLength);
  }


  @Test
  @Issue("W-15631644")
  public void sendsManyMediumRequestStreamInParallel() throws ExecutionException, InterruptedException, IOException {
    // 100 requests of 32 * 1024 * 1024 = 33554432 bytes each, 3355443200 bytes in all, more in
    // total than an int counter could hold but not per request.
    sendMultipleStreamingRequestsInParallel(100, 32 * 1024 * 1024);
  }

  @Test
  @Issue("W-17051925")
  public void testResolverGroupWithProxyConfiguredAsTunnel() {
    // A mocked proxy with only host and port stubbed, enough for the resolver choice checked
    // below.
    ProxyConfig proxyConfig = mockProxyConfig();
    // A mock SslContext is enough because the client is only built, started and queried; nothing
    // is sent.
    SslContext sslContext = mock(SslContext.class);

    NettyHttpClient clientWithProxyAndSSL = NettyHttpClient.builder()
        .withProxyConfig(proxyConfig)
        .withSslContext(sslContext) // Simulating an HTTPS endpoint alongside the proxy
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .build();
    clientWithProxyAndSSL.start();

    AddressResolverGroup<InetSocketAddress> resolverGroup = clientWithProxyAndSSL.getResolverGroup();
    // With a proxy and TLS configured, the client must expose the single
    // InetNoopAddressResolverGroup instance.
    assertThat(resolverGroup, is(InetNoopAddressResolverGroup.INSTANCE));

    clientWithProxyAndSSL.stop();
  }

  @Test
  @Issue("W-17051925")
  public void testResolverGroupWithoutProxy() {
    NettyHttpClient clientWithoutProxy = NettyHttpClient.builder()
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .build();
    clientWithoutProxy.start();

    AddressResolverGroup<InetSocketAddress> resolverGroup = clientWithoutProxy.getResolverGroup();
    // Without a proxy the group is a RoundRobinDnsAddressResolverGroup, Netty's DNS resolver group
    // that rotates among the addresses a name resolves to.
    assertThat(resolverGroup, instanceOf(RoundRobinDnsAddressResolverGroup.class));

    clientWithoutProxy.stop();
  }

  @Test
  @Issue("W-15631628")
  public void sendGetRequestRedirected() throws Exception {
    // A 302 with a relative Location; the client has to resolve /final against the host and port
    // of the first request.
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // The redirect response carries its own body, which the client must not hand back once it
      // follows the Location.
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    // followsRedirect(true) makes the client issue the second request itself; the caller only sees
    // the final 200 and its body.
    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17908187")
  public void sendGetRequestRedirectedWithInitialCookieSent() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {

      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      // The Cookie header the caller put on the first request must still be on the redirected one;
      // the check runs in the /final handler.
      assertThat(request.getRequest().getHeaders().containsKey(HttpHeaders.Names.COOKIE), is(true));
      assertThat(request.getRequest().getHeaders().get(HttpHeaders.Names.COOKIE).contains("cookie1=value1"), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    // The initial cookie is set as an ordinary request header, not through a Set-Cookie from the
    // server.
    HttpRequest request = HttpRequest.builder()
        .uri(format("http://localhost:%d/redirect", serverPort.getNumber()))
        .method(HttpConstants.Method.GET.name())
        .entity(new EmptyHttpEntity())
        .addHeader(HttpHeaders.Names.COOKIE, "cookie1=value1")
        .build();
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(request, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17847592")
  public void sendPostRequestRedirectShouldBeGetRequestWhen302AndBodyShouldBeRemoved() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      NettyHttpMessage httpMessage = (NettyHttpMessage) request.getRequest();
      assertThat(httpMessage.getHeaderValue(CONTENT_LENGTH.toString()), is("31"));

      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      // as the method changes to GET, the body is dropped and the content-length is 0
      assertThat(request.getRequest().getMethod(), is(HttpMethod.GET.name()));
      NettyHttpMessage nettyHttpMessage = (NettyHttpMessage) request.getRequest();
      // After the 302 turns the POST into a GET without its body, neither chunked encoding nor the
      // old length may remain.
      assertThat("Transfer-Encoding should be removed", nettyHttpMessage.containsHeader(HttpHeaderNames.TRANSFER_ENCODING.toString()),
                 is(false));
      // Content-Length 0 on the GET sent to /final.
      assertThat(nettyHttpMessage.getHeaderValue(CONTENT_LENGTH.toString()), is("0"));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    // sendBodyAlways(false) lets the 302 drop the body along with the POST method.
    HttpResponse response = client
        .sendAsync(buildHttpRequest(HttpMethod.POST, "http://localhost:%d/redirect",
                                    new StringHttpEntity("I should be removed on redirect")),
                   HttpRequestOptions.builder().followsRedirect(true).sendBodyAlways(false).build())
        .get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17847592")
  public void sendPostRequestRedirectShouldBeGetRequestWhen302AndBodyShouldBePreserved() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      NettyHttpMessage httpMessage = (NettyHttpMessage) request.getRequest();
      assertThat(httpMessage.getHeaderValue(CONTENT_LENGTH.toString()), is("33"));

      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      // as the method changes to GET, the content-length should be correctly set.
      assertThat(request.getRequest().getMethod(), is(HttpMethod.GET.name()));
      NettyHttpMessage nettyHttpMessage = (NettyHttpMessage) request.getRequest();
      // With sendBodyAlways(true) the body survives the change to GET, so the request to /final
      // still declares 33 bytes.
      assertThat(nettyHttpMessage.getHeaderValue(CONTENT_LENGTH.toString()), is("33"));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpResponse response = client
        .sendAsync(buildHttpRequest(HttpMethod.POST, "http://localhost:%d/redirect",
                                    new StringHttpEntity("I should be preserved on redirect")),
                   HttpRequestOptions.builder().followsRedirect(true).sendBodyAlways(true).build())
        .get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17847592")
  public void sendPostRequestRedirectShouldBeGetRequestWhen303() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {

      NettyHttpMessage httpMessage = (NettyHttpMessage) request.getRequest();
      // The original POST still declares its 31-byte body.
      assertThat(httpMessage.getHeaderValue(CONTENT_LENGTH.toString()), is("31"));

      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.SEE_OTHER.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      // the method changes to GET on a 303 redirect
      assertThat(request.getRequest().getMethod(), is(HttpMethod.GET.name()));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    // Even with sendBodyAlways(true), the 303 turns the POST into a GET; only the method is
    // asserted at /final.
    HttpResponse response = client
        .sendAsync(buildHttpRequest(HttpMethod.POST, "http://localhost:%d/redirect",
                                    new StringHttpEntity("I should be removed on redirect")),
                   HttpRequestOptions.builder().followsRedirect(true).sendBodyAlways(true).build())
        .get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17755418")
  public void sendGetRequestRedirectedSeveralTimes() throws Exception {
    // Chain /redirect, /temp-1, /temp-2, /temp-3, /final: four 302 hops before the 200, which the
    // client must follow to the end.
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-1");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-1", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-2");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 1 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-2", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-3");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 2 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-3", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 3 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    // Each hop returns its own body, but only the text of /final may reach the caller.
    HttpResponse response = client
        .sendAsync(buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity()),
                   HttpRequestOptions.builder().followsRedirect(true).build())
        .get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17755418")
  public void sendGetRequestRedirectedMoreThanMaxRedirectedLimit() {
    // Six 302 hops here, /redirect through /temp-5 and then /final; four hops pass in the test
    // above, so the client's limit lies at four or five and this chain goes past it.
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-1");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-1", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-2");
      HttpResponse response = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 1 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(response, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-2", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-3");
      HttpResponse response = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 2 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(response, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-3", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-4");
      HttpResponse response = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 3 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(response, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-4", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-5");
      HttpResponse response = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 4 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(response, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-5", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      HttpResponse response = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 5 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(response, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest = buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    CompletableFuture<HttpResponse> future =
        client.sendAsync(httpRequest, HttpRequestOptions.builder().followsRedirect(true).build());
    ExecutionException executionException = assertThrows(ExecutionException.class, future::get);
    // Going past the limit fails the future with a MuleRuntimeException instead of returning the
    // last 302.
    assertThat(executionException.getCause(), instanceOf(MuleRuntimeException.class));
  }


  @Test
  @Issue("W-15631628")
  public void sendGetRequestNotRedirected() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      // The Location is an absolute URL on another host; with followsRedirect(false) it is never
      // fetched.
      headers.put("Location", "http://www.example.com/");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(false).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.FOUND.getStatusCode()));
    // The 302 and its Location header come back to the caller unchanged.
    assertThat(response.getHeaders().get("Location"), is("http://www.example.com/"));
  }

  @Test
  @Issue("W-17405565")
  public void sendGetRequestShouldRemoveSensitiveHeaders() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // The redirect response itself carries an Authorization header.
      headers.put(HttpHeaders.Names.AUTHORIZATION, "Some-value");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      // The request the client sends to /final must carry no Authorization header.
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.AUTHORIZATION), is(false));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));

  }

  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectPropagatesCookieWithExpiryDateInFuture() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // Set-Cookie with an Expires date still ahead, so the client keeps the cookie and must send
      // it with the redirected request.
      headers.put("Set-Cookie", "ValidCookie=ValidValue; Expires=Sun, 09 Jun 2030 10:18:14 GMT; Path=/");

      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(true));

      String expectedCookie = "ValidCookie=ValidValue";
      // contains on the header value lets other cookies appear beside this one.
      assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE).contains(expectedCookie), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectPropagatesCookieWithMaxAgeInFuture() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // Max-Age=34560000 seconds is 400 days, so the cookie is still live when the redirect is
      // followed.
      headers.put("Set-Cookie", "ValidCookie=ValidValue; Max-Age=34560000; Path=/");

      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(true));

      String expectedCookie = "ValidCookie=ValidValue";
      assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE).contains(expectedCookie), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectRemovesExpiredCookies() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // An Expires already past: the client must drop the cookie, so /final gets no Cookie header
      // at all.
      headers.put("Set-Cookie",
                  "ExpiredCookie=ExpiredValue; Expires=Thu, 01 Jan 1970 00:00:01 GMT; Path=/"); // Expired cookie

      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      // assert that the expired cookie is not present
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(false));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectRemovesExpiredCookiesWithMaxAgeNegative() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // Max-Age=-1 counts as already expired, so the cookie must not be sent on.
      headers.put("Set-Cookie",
                  "ExpiredCookie=ExpiredValue; Max-Age=-1; Path=/"); // Expired cookie using Max-Age

      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      // assert that the expired cookie is not present
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(false));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }


  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectRemovesExpiredCookiesWithMaxAgeZero() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // Using Max-Age=0 directly in Set-Cookie for expired cookie
      headers.put("Set-Cookie",
                  "ExpiredCookie=ExpiredValue; Max-Age=0; Path=/"); // Expired cookie using Max-Age

      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      // assert that the expired cookie is not present
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(false));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectRemovesExpiredCookiesWithMaxAgeNegativeButExpiresInTheFuture() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/final");
      // max age is -1 and expires is in the future, the cookie should be removed according the spec.
      String expiredCookie =
          "ActuallyExpiredCookie=ActuallyExpiredValue; Max-Age=-1; Expires=Thu, 01 Jan 2070 00:00:01 GMT; Path=/";
      headers.put("Set-Cookie", expiredCookie);

      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      // No Cookie header at all means the client kept nothing from this exchange.
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      // assert that the expired cookie is not present
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(false));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }


  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectEachServerRespondsWithSetCookie() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-1");
      // The first of two hops that each set a different cookie.
      headers.put("Set-Cookie", "abc=123");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-1", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "final");
      // The second hop adds abc1, and both cookies are expected together at /final.
      headers.put("Set-Cookie", "abc1=1231");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 2 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(true));
      String expectedCookie = "abc=123";
      String expectedCookie2 = "abc1=1231";
      // The two cookies must appear joined as "abc=123; abc1=1231", in the order they were set.
      assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE).contains(expectedCookie + "; " + expectedCookie2), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();


    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectEachServerIncrementsTheCookieValue() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-1");
      // abc is set here to 1 and set again to 2 by /temp-1.
      headers.put("Set-Cookie", "abc=1");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-1", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "final");
      headers.put("Set-Cookie", "abc=2");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 2 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(true));

      // The later Set-Cookie for abc replaces the earlier one, so /final must see abc=2.
      assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE).contains("abc=2"), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();


    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity());
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(httpRequest, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17908187")
  public void sendGetRequestOnRedirectEachServerIncrementsTheCookieValueAndInitialCookieDoesNotGetsUpdated() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-1");
      // The server only ever sets abc; session=123 comes from the caller's own header.
      headers.put("Set-Cookie", "abc=1");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-1", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "final");
      headers.put("Set-Cookie", "abc=2");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 2 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      assertThat(request.getRequest().getHeaders().containsKey(HttpHeaders.Names.COOKIE), is(true));
      assertThat(request.getRequest().getHeaders().get(HttpHeaders.Names.COOKIE).contains("abc=2"), is(true));
      // The caller's session=123 must survive next to the server-set abc=2.
      assertThat(request.getRequest().getHeaders().get(HttpHeaders.Names.COOKIE).contains("session=123"), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    // addHeaders with a list supplies the caller's initial Cookie header.
    HttpRequest request = HttpRequest.builder()
        .uri(format("http://localhost:%d/redirect", serverPort.getNumber()))
        .method(HttpMethod.GET.name())
        .entity(new EmptyHttpEntity())
        .addHeaders(HttpHeaders.Names.COOKIE, List.of("session=123"))
        .build();
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(request, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17908187")
  public void sendGetRequestOnRedirectEachServerIncrementsTheCookieValueAndInitialCookieGetsUpdated() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-1");
      // The caller sent abc=0 and key=123; this hop adds session=456 and /temp-1 sets abc=2, and
      // /final must see abc=2, key=123 and session=456.
      headers.put("Set-Cookie", "session=456");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-1", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "final");
      headers.put("Set-Cookie", "abc=2");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 2 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      assertThat(request.getRequest().getHeaders().containsKey(HttpHeaders.Names.COOKIE), is(true));
      assertThat(request.getRequest().getHeaders().get(HttpHeaders.Names.COOKIE).contains("abc=2"), is(true));
      assertThat(request.getRequest().getHeaders().get(HttpHeaders.Names.COOKIE).contains("key=123"), is(true));
      assertThat(request.getRequest().getHeaders().get(HttpHeaders.Names.COOKIE).contains("session=456"), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest request = HttpRequest.builder()
        .uri(format("http://localhost:%d/redirect", serverPort.getNumber()))
        .method(HttpMethod.GET.name())
        .entity(new EmptyHttpEntity())
        .addHeaders(HttpHeaders.Names.COOKIE, List.of("abc=0", "key=123"))
        .build();
    HttpRequestOptions requestOptions =
        HttpRequestOptions.builder().followsRedirect(true).build();

    HttpResponse response = client.sendAsync(request, requestOptions).get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-17773140")
  public void sendGetRequestOnRedirectOnlyFirstServerRespondsWithSetCookie() throws Exception {
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "/temp-1");
      // Only the first hop sets a cookie; it must still be sent on the later requests to /final.
      headers.put("Set-Cookie", "key=value");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Redirecting"))
          .headers(headers)
          .statusCode(HttpStatus.FOUND.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/temp-1", (request, responseSender) -> {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("Location", "final");
      HttpResponse redirectResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Temp 2 Destination Reached"))
          .headers(headers)
          .statusCode(HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    testServer.addRequestHandler("/final", (request, responseSender) -> {
      MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
      assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(true));
      assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE).contains("key=value"), is(true));

      HttpResponse finalResponse = HttpResponse.builder()
          .entity(new StringHttpEntity("Final Destination Reached"))
          .statusCode(HttpConstants.HttpStatus.OK.getStatusCode())
          .build();
      responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpResponse response = client
        .sendAsync(buildHttpRequest(HttpMethod.GET, "http://localhost:%d/redirect", new EmptyHttpEntity()),
                   HttpRequestOptions.builder().followsRedirect(true).build())
        .get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    String responseContent = IOUtils.toString(response.getEntity().getContent(), UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  /**
   * A cursor body is rewound and sent whole again to the target of a 307.
   */
  @Test
  public void cursorBodyIsSentWholeAfterA307() throws Exception {
    // A 307, unlike 302 and 303, keeps the method and the body, so the PUT goes to /final and the
    // cursor must be rewound for it.
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
      // Answered once the whole body is in, so that the redirect is not sent while the body still goes out.
      readWholeBody(request);
      // No body is attached to the 307; the client needs only its status and Location.
      responseSender.responseReady(HttpResponse.builder().statusCode(307).addHeader("Location", "/final").build(),
                                   new NoOpResponseStatusCallback());
    }).start();
    // /final counts the body it receives and reports the total.
    testServer.addRequestHandler("/final", NettyHttpClientTestCase::consumeContentAndRespond).start();
    byte[] body = "a cursor body".getBytes(UTF_8);

    HttpRequest httpRequest =
        buildHttpRequest(HttpMethod.PUT, "http://localhost:%d/redirect", new InputStreamHttpEntity(new CursorStream(body)));
    HttpResponse response = client.sendAsync(httpRequest, HttpRequestOptions.builder().followsRedirect(true).build()).get();

    // 13 bytes is "a cursor body" in UTF-8; a smaller count would mean the cursor was not moved
    // back before the second request.
    assertThat(getBodyFromResponse(response), is("Request length was: " + body.length));
  }

  /**
   * A cursor body is sent whole again with the proxy's credentials when the proxy's 407 comes while the first request
   * still reads it. The test server stands in for the proxy: the request line carries the absolute target URI.
   */
  @Test
  public void cursorBodyIsSentWholeAfterA407ThatComesWhileItIsRead() throws Exception {
    // The handler is keyed by this full string rather than by a path.
    String target = format("http://localhost:%d/proxied", serverPort.getNumber());
    // Counted down by the first body read, so the handler sends its 407 only after the client
    // started reading the cursor.
    CountDownLatch readStarted = new CountDownLatch(1);
    // Completed by seek; until then every read blocks on it.
    CompletableFuture<Void> rewound = new CompletableFuture<>();
    byte[] body = "a cursor body".getBytes(UTF_8);
    CursorStream cursor = new CursorStream(body) {

      // A read waits for the rewind, at most two seconds and through interrupts, as a slow read of the first request still
      // runs after the 407.
      @Override
      public int read(byte[] bytes, int offset, int length) {
        // Counted down on every read; only the first countDown changes the latch.
        readStarted.countDown();
        // join cannot be interrupted and returns at once when the future is already done, so only
        // reads made before the rewind wait; completeOnTimeout puts the limit at 2 seconds.
        rewound.completeOnTimeout(null, 2, SECONDS).join();
        // The read happens after the wait, so it starts from wherever seek left the position.
        return super.read(bytes, offset, length);
      }

      @Override
      public synchronized void seek(long position) throws IOException {
        // Completed after super.seek: if the cursor is already closed, super.seek throws, the
        // future stays open and reads wait the full 2 seconds.
        super.seek(position);
        rewound.complete(null);
      }
    };
    testServer.addRequestHandler(target, (request, responseSender) -> {
      // The retry carrying the proxy's credentials: count the body and report its length.
      if (request.getRequest().getHeaders().containsKey("Proxy-Authorization")) {
        consumeContentAndRespond(request, responseSender);
        return;
      }
      try {
        // Waits until the client has started reading the body, so the 407 arrives while the first
        // request's read is stuck waiting for the rewind.
        readStarted.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      // Basic challenge for the proxy; the client answers it with the proxy credentials from its
      // ProxyConfig.
      responseSender.responseReady(HttpResponse.builder().statusCode(407)
          .addHeader("Proxy-Authenticate", "Basic realm=\"proxy\"").build(), new NoOpResponseStatusCallback());
    }).start();
    // Uses the test server as proxy with Basic credentials; tearDown does not stop this client, so
    // the finally block does.
    NettyHttpClient proxiedClient = NettyHttpClient.builder().withProxyConfig(ProxyConfig.builder().host("localhost")
        .port(serverPort.getNumber()).username(TEST_USERNAME).password(TEST_PASSWORD).build()).build();
    proxiedClient.start();

    try {
      HttpRequest request = HttpRequest.builder().uri(target).method("POST").entity(new InputStreamHttpEntity(cursor)).build();
      // send blocks until the response arrives; 13 bytes are expected, "a cursor body" in UTF-8.
      assertThat(getBodyFromResponse(proxiedClient.send(request)), is("Request length was: " + body.length));
    } finally {
      proxiedClient.stop();
    }
  }

  /**
   * uriFormat is a format string whose single %d is filled with the test server port, so it suits only
   * requests to testServer.
   */
  private HttpRequest buildHttpRequest(HttpMethod method, String uriFormat, HttpEntity httpEntity) {
    // The method string comes from Netty's HttpMethod.name(), such as "POST".
    return HttpRequest.builder()
        .uri(format(uriFormat, serverPort.getNumber()))
        .method(method.name())
        .entity(httpEntity)
        .build();
  }

  private ProxyConfig mockProxyConfig() {
    // Getters left unstubbed on the mock return Mockito defaults, such as null for objects and 0
    // for numbers.
    ProxyConfig proxyConfig = mock(ProxyConfig.class);
    when(proxyConfig.getHost()).thenReturn("proxyHost");
    when(proxyConfig.getPort()).thenReturn(8080);
    return proxyConfig;
  }

  private void sendMultipleStreamingRequestsInParallel(int requestsNumber, int requestsLength)
      throws InterruptedException, ExecutionException, IOException {
    // A work-stealing pool with parallelism equal to the request count, so every request body can
    // be read at the same time.
    ExecutorService executor = Executors.newWorkStealingPool(requestsNumber);
    testServer.addRequestHandler("/countBytes", (request, responseSender) -> {
      // The handler only submits the work and returns, so the server callback returns at once and
      // the body is read on the pool.
      executor.submit(() -> consumeContentAndRespond(request, responseSender));
    }).start();

    List<CompletableFuture<HttpResponse>> futureList = new ArrayList<>(requestsNumber);
    // Every request is started before any result is awaited, so all bodies stream concurrently.
    for (int i = 0; i < requestsNumber; i++) {
      HttpRequest httpRequest = HttpRequest.builder()
          .uri(format("http://localhost:%d/countBytes", serverPort.getNumber()))
          .method("POST")
          .entity(new InputStreamHttpEntity(new DummyInputStream(requestsLength)))
          .build();
      futureList.add(client.sendAsync(httpRequest));
    }

    // Awaited in send order; each body is counted on the server, so each reply must report
    // requestsLength.
    for (CompletableFuture<HttpResponse> future : futureList) {
      HttpResponse response = future.get();
      assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
      assertThat(getBodyFromResponse(response), is("Request length was: " + requestsLength));
    }

    // Shut down once every response was checked; shutdown still lets queued tasks finish.
    executor.shutdown();
  }

  /**
   * Built fresh on each call, so the NTLM tests share the settings but not the object.
   */
  private static HttpRequestOptions ntlmOptions() {
    return HttpRequestOptions.builder()
        .authentication(HttpAuthentication.HttpNtlmAuthentication.builder().type(NTLM)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .domain(TEST_DOMAIN)
            .build())
        .build();
  }

  private static void readWholeBody(HttpRequestContext request) {
    try {
      // getBytes reads the body to its end and the bytes are dropped, since only the waiting
      // matters; an IOException is wrapped because handlers cannot throw checked exceptions.
      request.getRequest().getEntity().getBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void consumeContentAndRespond(HttpRequestContext request, HttpResponseReadyCallback responseSender) {
    InputStream content = request.getRequest().getEntity().getContent();
    boolean closed = false;
    byte[] buf = new byte[1024];
    int totalReadBytes = 0;
    // Reads in blocks of up to 1024 bytes and sums the counts: if reads return 1024, 1024 and 452
    // and then -1, the total is 2500.
    while (!closed) {
      int readBytes;
      try {
        readBytes = content.read(buf);
        if (readBytes == -1) {
          closed = true;
        } else {
          totalReadBytes += readBytes;
        }
      } catch (IOException e) {
        closed = true;
      }
    }
    // The reply text "Request length was: N" is what the tests compare with their body sizes.
    responseSender.responseReady(new ResponseWithoutHeaders(HttpConstants.HttpStatus.OK,
                                                            new StringHttpEntity("Request length was: " + totalReadBytes)),
                                 new NoOpResponseStatusCallback());
  }

  private String getBodyFromResponse(HttpResponse response) throws IOException {
    // try-with-resources closes the response stream once it has been read to the end.
    try (InputStream responseInputStream = response.getEntity().getContent()) {
      return IOUtils.toString(responseInputStream, UTF_8);
    }
  }

  /**
   * A body the client can move back to its start, and no longer once closed, as the host's cursor streams.
   */
  private static class CursorStream extends ByteArrayInputStream implements Cursor {

    /**
     * Set by close; only seek checks it, so plain reads still work after close, as the
     * ByteArrayInputStream buffer stays in place.
     */
    private boolean closed;

    private CursorStream(byte[] bytes) {
      super(bytes);
    }

    @Override
    public synchronized void seek(long position) throws IOException {
      // A closed cursor refuses to move, which is how a body released by the client shows up on a
      // later rewind.
      if (closed) {
        throw new IOException("The cursor is closed");
      }
      // pos is ByteArrayInputStream's read position, so seek(0) makes the next read start at the
      // first byte again; the long is cast to int.
      pos = (int) position;
    }

    @Override
    public synchronized void close() {
      // super.close is not called; the flag only blocks later seeks.
      closed = true;
    }
  }

  /**
   * Reports a fixed number of bytes without storing any: bulk reads return counts but leave the
   * caller's buffer untouched, so a reused buffer keeps its old contents.
   */
  private static final class DummyInputStream extends InputStream {

    /**
     * Total number of bytes this stream reports before end of stream.
     */
    private final int streamLength;
    /**
     * Bytes reported so far; it never exceeds streamLength, and both read methods are synchronized
     * around it.
     */
    private int alreadyRead;

    private DummyInputStream(int length) {
      this.streamLength = length;
      this.alreadyRead = 0;
    }

    @Override
    public synchronized int read() throws IOException {
      // Once the length is reached, every further read returns -1.
      if (alreadyRead == streamLength) {
        return -1;
      }
      alreadyRead++;
      // Single-byte reads return the value 0 until the end.
      return 0;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
      if (alreadyRead == streamLength) {
        return -1;
      }
      // Last partial block: with streamLength 10 and len 4, reads return 4, 4, 2 and then -1.
      if (alreadyRead + len > streamLength) {
        int available = streamLength - alreadyRead;
        alreadyRead = streamLength;
        return available;
      }
      // Only the count advances; nothing is written into b.
      alreadyRead += len;
      return len;
    }
  }
}
