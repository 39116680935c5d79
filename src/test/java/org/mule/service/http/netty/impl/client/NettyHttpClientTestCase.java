/*
 * Drives the Netty-based HTTP client end to end against three local servers. One is a
 * handler-based HTTP server, one is a TCP server that sends a fixed reply and reports how many
 * connections it has accepted, and one is an authentication server. Each test builds an
 * HttpRequest, sends it with sendAsync, blocks on the returned future and asserts the status,
 * headers or body, while handlers registered per test shape the server side: 100-continue
 * exchanges, redirects, slow replies or body counting. setUp starts a fresh client with persistent
 * connections and registers the /hello and /waitForLatch handlers, and tearDown stops whichever
 * client the field holds at the end. Shared helpers drain streamed request bodies on the server
 * and produce synthetic bodies of a chosen length.
 */
package org.mule.service.http.netty.impl.client;

import static java.lang.String.format;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.http.api.HttpHeaders.Names.CONTENT_LENGTH;
import static org.mule.tck.probe.PollingProber.probe;

import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.ssl.SslContext;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.dns.RoundRobinDnsAddressResolverGroup;
import io.qameta.allure.Issue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.HttpHeaders;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthentication.HttpNtlmAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.netty.impl.message.BaseHttp2Response;
import org.mule.service.http.netty.impl.message.NettyHttpMessage;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.netty.impl.util.NoOpResponseStatusCallback;
import org.mule.service.http.netty.utils.server.AuthenticationTestServer;
import org.mule.service.http.netty.utils.server.HardcodedResponseTcpServer;
import org.mule.service.http.netty.utils.server.TestHttpServer;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public class NettyHttpClientTestCase extends AbstractMuleTestCase {

  /**
   * Credentials the tests expect the authentication server to refuse; every test that sends them
   * asserts a 401 status rather than an exception.
   */
  public static final String WRONG_USERNAME = "failing";
  public static final String WRONG_PASSWORD = "wrong";

  /**
   * Idle timeout of the client built in setUp and of the other clients that reuse it.
   * connectionIdleTimeout also adds 20 to it to get the upper bound of its poll, so that wait
   * outlasts the short client's 500.
   */
  private static final int CONNECTION_IDLE_TIMEOUT = 5000;
  private static final String TEST_USERNAME = "testUsername";
  private static final String TEST_PASSWORD = "testPassword";
  private static final String TEST_DOMAIN = "ntlmDomain";
  /**
   * Reassigned by maxConnections after stopping the setUp client, so tearDown always stops the
   * client that is current at the end of a test.
   */
  private HttpClient client;

  /**
   * JUnit rule fields are initialised in declaration order. The three port rules must stay above
   * the server rules, because the server constructors call getNumber() while the fields are being
   * initialised.
   */
  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");
  @Rule
  public DynamicPort authServerPort = new DynamicPort("authServerPort");
  @Rule
  public DynamicPort hardcodedServerPort = new DynamicPort("hardcodedServerPort");

  /**
   * Each server is a rule bound to its own dynamic port, so tests reach it through the matching
   * port field rather than through a fixed number.
   */
  @Rule
  public TestHttpServer testServer = new TestHttpServer("localhost", serverPort.getNumber(), false);
  @Rule
  public HardcodedResponseTcpServer hardcodedResponseTcpServer = new HardcodedResponseTcpServer(hardcodedServerPort.getNumber());
  @Rule
  public AuthenticationTestServer authTestServer = new AuthenticationTestServer(authServerPort.getNumber());

  /**
   * Gate that holds back the /waitForLatch handler. setUp creates a new one for every test, and
   * the handler lambda reads the field when a request arrives, so it waits on the current test's
   * latch.
   */
  private Latch serverLatch;

  @Before
  public void setUp() throws Exception {
    // Persistent connections with a 5000 ms idle timeout; persistentConnectionTest depends on the
    // pooled connection outliving its 500 ms pause.
    client = NettyHttpClient.builder()
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .build();
    client.start();
    // Answers every /hello request with 200 and the same fixed text whatever the method or body,
    // which is why both the GET and POST tests on this path expect identical content.
    testServer.addRequestHandler("/hello", (request, responseSender) -> {
      final HttpEntity helloContent = new StringHttpEntity("Hello from server!");
      responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, helloContent), new NoOpResponseStatusCallback());
    }).start();
    // Created before the handler below is registered, so the field is set before any request to
    // /waitForLatch can reach the handler.
    serverLatch = new Latch();
    testServer.addRequestHandler("/waitForLatch", (request, responseSender) -> {

      try {
        // Blocks the server-side handler until a test releases the latch; responseTimeout relies
        // on this to keep a request unanswered past its 30 ms limit.
        serverLatch.await();
      } catch (InterruptedException e) {
        // An interrupt while waiting is rethrown unchecked, because the handler lambda cannot
        // throw the checked InterruptedException.
        throw new RuntimeException(e);
      }
      final HttpEntity helloContent = new StringHttpEntity("Hello from server!");
      responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, helloContent), new NoOpResponseStatusCallback());
    }).start();
  }

  @After
  public void tearDown() {
    // Stops the field's current client, which maxConnections may have replaced; clients created
    // locally in other tests are stopped by those tests themselves.
    client.stop();
  }

  @Test
  public void sendGetRequestToExistentPath()
      throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/hello", serverPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    // get() blocks until the exchange finishes; an exceptional completion surfaces as
    // ExecutionException and fails the test.
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // The entity content is a stream, so IOUtils reads it to the end and decodes it as UTF-8 to
    // compare with the handler's text.
    final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseContentAsString, is("Hello from server!"));
  }

  @Test
  public void sendGetRequestToNonExistentPath()
      throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/not-existent", serverPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    // No handler matches /not-existent, so the test server answers 404. The client returns that as
    // an ordinary response instead of failing the future.
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.NOT_FOUND.getStatusCode()));
  }

  @Test
  public void sendPostRequestToExistentPath()
      throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/hello", serverPort.getNumber()))
            .method("POST")
            .entity(new StringHttpEntity("Hello from client!"))
            .build();
    // The /hello handler ignores the request body, so a POST with content yields the same 200 and
    // greeting as the GET.
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseContentAsString, is("Hello from server!"));
  }

  @Test
  public void sendPostRequestToNonExistentPath()
      throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/not-existent", serverPort.getNumber()))
            .method("POST")
            .entity(new StringHttpEntity("Hello from client"))
            .build();
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.NOT_FOUND.getStatusCode()));
  }

  @Test
  public void connectionIdleTimeout()
      throws ExecutionException, InterruptedException {
    // A separate client with a 500 ms idle timeout, so its pooled connection should be closed long
    // before the 5020 ms poll below gives up.
    int shortTimeout = 500;
    NettyHttpClient shortTimeoutClient = NettyHttpClient.builder()
        .withConnectionIdleTimeout(shortTimeout)
        .withUsingPersistentConnections(true)
        .build();
    shortTimeoutClient.start();
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/hello", hardcodedServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    // The fixed-reply TCP server answers whatever path is requested; only the status and its
    // connection count are checked.
    HttpResponse response = shortTimeoutClient.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // Exactly one connection has been accepted after the first exchange. The poll that follows
    // expects that count to fall back to zero once the idle connection is closed.
    assertThat(hardcodedResponseTcpServer.acceptedCount(), is(1));
    // wait for connection timeout
    probe(CONNECTION_IDLE_TIMEOUT + 20, 10, () -> hardcodedResponseTcpServer.acceptedCount() == 0);
    // Reached only after the probe has seen the accepted count drop to zero. PollingProber checks
    // every 10 ms for up to 5020 ms and fails the test if the count never gets there.
    shortTimeoutClient.stop();
  }


  @Test
  public void persistentConnectionTest()
      throws ExecutionException, InterruptedException {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/hello", hardcodedServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    HttpResponse response1 = client.sendAsync(httpRequest).get();
    assertThat(response1.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // One connection accepted so far; the second request below must not raise this count.
    assertThat(hardcodedResponseTcpServer.acceptedCount(), is(1));

    // Pause of 500 ms, well under the 5000 ms idle timeout, so the pooled connection is expected
    // to be still open for the second request.
    Thread.sleep(500);

    HttpResponse response2 = client.sendAsync(httpRequest).get();
    assertThat(response2.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // A count still at 1 shows the second request reused the first connection instead of opening a
    // new one.
    assertThat(hardcodedResponseTcpServer.acceptedCount(), is(1));
  }

  @Test
  public void responseTimeout() {
    // 30 ms response timeout. The /waitForLatch handler does not answer until the latch is
    // released, so the timeout must fire first.
    int tooShortTimeout = 30;
    HttpRequest httpRequest = HttpRequest
        .builder()
        .uri(format("http://localhost:%d/waitForLatch", serverPort.getNumber()))
        .build();
    CompletableFuture<HttpResponse> future =
        client.sendAsync(httpRequest, HttpRequestOptions.builder().responseTimeout(tooShortTimeout).build());
    // The timeout arrives as a failed future, so get() throws ExecutionException, and its cause
    // must be the TimeoutException raised by the client.
    ExecutionException executionException =
        assertThrows(ExecutionException.class, () -> future.get());
    assertThat(executionException.getCause(), instanceOf(TimeoutException.class));
    // Releasing the latch unblocks the server handler that is still waiting, so it can finish its
    // reply instead of holding a thread after the test.
    serverLatch.release();
  }

  @Test
  public void sendNotEmptyBodyRequest() throws Exception {
    final String message = "Hello from client, this is a non streamed request";
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/basic/", authServerPort.getNumber()))
            .method("POST")
            .entity(new StringHttpEntity(message))
            .build();
    // Preemptive BASIC sends the credentials with the first request, so the server should accept
    // the first attempt and record the body from that exchange.
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.BASIC)
            .preemptive(true)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
            .build();
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // getRequestBody returns what the authentication server received, so equality proves the
    // fixed-size body arrived complete.
    assertThat(authTestServer.getRequestBody(), is(message));
  }

  @Test
  public void sendStreamedRequest() throws Exception {
    final String message = "Hello from client, post request to existing path. This is an stream";
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/basic/", authServerPort.getNumber()))
            .method("POST")
            .entity(new InputStreamHttpEntity(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8))))
            .build();
    // Same credentials as the fixed-body test, but the body is an InputStreamHttpEntity with no
    // declared length, so the client has to stream it.
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.BASIC)
            .preemptive(true)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
            .build();
    // The stream is read once by the client while sending; a second read would find it exhausted.
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    assertThat(authTestServer.getRequestBody(), is(message));
    String responseBody = getBodyFromResponse(response);
    // On success the authentication server replies with a fixed JSON body, which must arrive
    // intact after the streamed upload.
    assertThat(responseBody, is("{\"key1\":\"value1\",\"key2\":\"value2\"}"));
  }

  @Test
  public void sendBasicAuthRequest_preemptive() throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/basic/", authServerPort.getNumber()))
            .method("POST")
            .entity(new EmptyHttpEntity())
            .build();
    // Valid credentials sent preemptively on the first request to /basic/.
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.BASIC)
            .preemptive(true)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
            .build();
    // The first and only exchange is expected to return 200, because the credentials travel with
    // the request.
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void sendBasicAuthRequest_preemptive_fails() throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/basic/", authServerPort.getNumber()))
            .method("POST")
            .entity(new EmptyHttpEntity())
            .build();
    // Wrong credentials sent preemptively; the server is expected to refuse them on the first
    // request.
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.BASIC)
            .preemptive(true)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
            .build();
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    // A refusal comes back as a normal 401 response, not as a failed future.
    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  @Test
  public void sendBasicAuthRequest_nonPreemptive() throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/basic", authServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    // Non-preemptive BASIC: the request first goes without credentials, and the client answers the
    // server's 401 challenge with them.
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.BASIC)
            .preemptive(false)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
            .build();
    // 200 here means the challenge-and-retry round completed with the valid credentials.
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void sendBasicAuthRequest_nonPreemptive_fails() throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/basic", authServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.BASIC)
            .preemptive(false)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
            .build();
    // Wrong credentials survive the challenge round, so the final response handed to the caller is
    // still 401.
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  @Test
  public void sendDigestAuthRequest() throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/digest", authServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    // DIGEST takes no preemptive flag; the client needs the server's challenge, which carries the
    // nonce, before it can compute the credentials.
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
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
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/digest", authServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.DIGEST)
            .username(WRONG_USERNAME)
            .password(WRONG_PASSWORD)
            .build())
            .build();
    // With the wrong username and password the digest answer is refused, and the 401 is returned
    // as the response.
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  @Test
  public void sendNtlmAuthRequest() throws Exception {
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/ntlm", authServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    // NTLM credentials also carry a domain, which is why the NTLM-specific builder is used here.
    HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpNtlmAuthentication.builder()
            .type(HttpAuthenticationType.NTLM)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .domain(TEST_DOMAIN)
            .build())
            .build();
    // 200 means the multi-step NTLM negotiation with the authentication server completed.
    HttpResponse response = client.sendAsync(httpRequest, options).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  @Issue("W-15631618")
  public void testMultipleWWWHeaders_whenBasicAuthenticationIsInvalid_thenServerShouldRespondWithMultipleWWWAuthenticationHeaders() 
      throws Exception {
      final HttpRequest httpRequest = HttpRequest.builder()
              .uri(format("http://localhost:%d/multi-auth", authServerPort.getNumber()))
              .method("GET")
              .entity(new EmptyHttpEntity())
              .build();
  
      // Configure request options with preemptive BASIC authentication
      final HttpRequestOptions options = HttpRequestOptions.builder()
              .authentication(HttpAuthentication.builder()
                      .type(HttpAuthenticationType.BASIC)
                      .preemptive(true) // Forces the server to evaluate credentials
                      .username(WRONG_USERNAME)
                      .password(WRONG_PASSWORD)
                      .build())
              .build();

    final HttpResponse response = client.sendAsync(httpRequest, options).get();
    // getAll gathers every www-authenticate value, so each of the three challenges can be checked
    // whatever its order.
    final List<String> authenticateHeaders = response.getHeaders().getAll("www-authenticate");
  
    // Verify that the expected headers are present, and their format
    assertThat(authenticateHeaders, hasItem(containsString("Basic realm=\"Test\"")));
    assertThat(authenticateHeaders, hasItem(containsString("NTLM")));
    // The Digest value must begin with its realm, while the Basic and NTLM values only need to
    // contain their text somewhere.
    assertThat(authenticateHeaders, hasItem(startsWith("Digest realm=\"Test\"")));

    // Verify the status code
    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }
  
  @Test
  @Issue("W-15631618")
  public void testMultipleWWWHeaders_whenDigestAuthenticationIsInvalid_thenServerShouldRespondWithMultipleWWWAuthenticationHeaders() 
      throws Exception {
      final HttpRequest httpRequest = HttpRequest.builder()
              .uri(format("http://localhost:%d/multi-auth", authServerPort.getNumber()))
              .method("GET")
              .entity(new EmptyHttpEntity())
              .build();
  
      // Configure request options with DIGEST authentication
      final HttpRequestOptions options = HttpRequestOptions.builder()
              .authentication(HttpAuthentication.builder()
                      .type(HttpAuthenticationType.DIGEST)
                      .username(WRONG_USERNAME)
                      .password(WRONG_PASSWORD)
                      .build())
              .build();

    final HttpResponse response = client.sendAsync(httpRequest, options).get();
    // Invalid DIGEST credentials on /multi-auth also produce all three challenges, the same as
    // invalid BASIC.
    final List<String> authenticateHeaders = response.getHeaders().getAll("www-authenticate");
  
    // Verify that the expected headers are present, and their format
    assertThat(authenticateHeaders, hasItem(containsString("Basic realm=\"Test\"")));
    assertThat(authenticateHeaders, hasItem(containsString("NTLM")));
    // The Digest challenge is again checked by prefix, because it is the full header value that
    // starts with its realm.
    assertThat(authenticateHeaders, hasItem(startsWith("Digest realm=\"Test\"")));

    // Verify the status code
    assertThat(response.getStatusCode(), is(HttpStatus.UNAUTHORIZED.getStatusCode()));
  }

  @Test
  @Issue("W-15631618")
  public void testMultipleWWWHeaders_whenAuthenticationIsValid_thenServerShouldRespondWith200() 
      throws Exception {
      final HttpRequest httpRequest =
          HttpRequest.builder()
              .uri(String.format("http://localhost:%d/multi-auth", authServerPort.getNumber()))
              .method("GET")
              .entity(new EmptyHttpEntity())
              .build();
      final HttpRequestOptions options =
          HttpRequestOptions.builder().authentication(HttpNtlmAuthentication.builder()
              .type(HttpAuthenticationType.BASIC)
              .username(TEST_USERNAME)
              .password(TEST_PASSWORD)
              .domain(TEST_DOMAIN)
              .build())
              .build();
      // Valid credentials on /multi-auth are expected to be accepted with 200 despite the server
      // offering several schemes.
      final HttpResponse response = client.sendAsync(httpRequest, options).get();
      assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  }

  @Test
  public void sendEmptyBodyAndGet_noContentLength() throws Exception {
      final HttpRequest httpRequest =
          HttpRequest.builder()
              .uri(String.format("http://localhost:%d/emptyBody", serverPort.getNumber()))
              .method("GET")
              .entity(new EmptyHttpEntity())
              .build();

      // Drops the handlers registered in setUp, so only the /emptyBody handler added below serves
      // this test.
      testServer.removeAllHandlers();
      testServer.addRequestHandler("/emptyBody", (request, responseSender) -> {
          // Cast to NettyHttpMessage to inspect the raw headers. The check runs on the server side
          // when the request arrives, before the reply is sent.
          final NettyHttpMessage nettyHttpMessage = (NettyHttpMessage)request.getRequest();
          assertThat("Content-Length is present when it should be missing", 
                     nettyHttpMessage.containsHeader(CONTENT_LENGTH), 
                     is(false));
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, new EmptyHttpEntity()), new NoOpResponseStatusCallback());
      });
      // The response itself is not asserted; the outcome rests on the header check inside the
      // handler.
      client.sendAsync(httpRequest).get();
  }

  @Test
  public void sendEmptyBodyAndPost_contentLengthPresentAndZero() throws Exception {
      final HttpRequest httpRequest =
          HttpRequest.builder()
              .uri(String.format("http://localhost:%d/emptyBody", serverPort.getNumber()))
              .method("POST")
              .entity(new EmptyHttpEntity())
              .build();

      // Same setup as the GET case; only the method differs, and the expectation on Content-Length
      // flips.
      testServer.removeAllHandlers();
      testServer.addRequestHandler("/emptyBody", (request, responseSender) -> {
          final NettyHttpMessage nettyHttpMessage = (NettyHttpMessage)request.getRequest();
          assertThat("Content-Length is missing when it should be present", 
                     nettyHttpMessage.containsHeader(CONTENT_LENGTH), 
                     is(true));
          // Integer.valueOf parses the header text, so a value other than a number would throw
          // instead of comparing, and 0 is the only accepted value.
          assertThat("Content-Length should be 0", 
                   Integer.valueOf(nettyHttpMessage.getHeaderValue(CONTENT_LENGTH)),
                   is(0));
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, new EmptyHttpEntity()), new NoOpResponseStatusCallback());
      });
      // As in the GET case, the server-side assertions are the real checks here.
      client.sendAsync(httpRequest).get();
  }

  @Test
  public void readContentAsSoonFirstChunkReturned() throws Exception {
    final HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/basic", authServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    final HttpRequestOptions options =
        HttpRequestOptions.builder().authentication(HttpAuthentication.builder()
            .type(HttpAuthenticationType.BASIC)
            .preemptive(false)
            .username(TEST_USERNAME)
            .password(TEST_PASSWORD)
            .build())
            .build();
    // handle turns the response into its body text and wraps the checked IOException in
    // CompletionException so the lambda compiles. An AssertionError thrown in whenComplete
    // completes the returned stage exceptionally, so get() rethrows it wrapped and the test fails.
    client.sendAsync(httpRequest, options)
        .handle((response, exception) -> {
          try {
            return getBodyFromResponse(response);
          } catch (IOException | InterruptedException e) {
            throw new CompletionException(e);
          }
        })
        .whenComplete((result, exception) -> assertThat(result, is("{\"key1\":\"value1\",\"key2\":\"value2\"}")))
        .get();
  }

  @Test
  public void maxConnections() throws Exception {
    // This replaces the client built in setUp, which is stopped first, and tearDown then stops this
    // client.
    client.stop();
    // A limit of a single connection, with persistent connections on, to the fixed-reply server.
    client = NettyHttpClient.builder()
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .withMaxConnections(1)
        .build();
    client.start();
    final HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/hello", hardcodedServerPort.getNumber()))
            .method("GET")
            .entity(new EmptyHttpEntity())
            .build();
    // The first request completes normally under the limit of one.
    client.sendAsync(httpRequest).get();

    // A second request while the limit is reached is expected to fail asynchronously rather than
    // throw from sendAsync itself.
    CompletableFuture<HttpResponse> responseFuture = client.sendAsync(httpRequest);
    ExecutionException executionException =
        assertThrows(ExecutionException.class, () -> responseFuture.get());
    assertThat(executionException.getCause(), instanceOf(RuntimeException.class));
    // The cause is matched by message text, so changing the client's connection-limit message
    // breaks this assertion.
    assertThat(executionException.getCause().getMessage(), containsString("Connection limit exceeded, cannot process request"));
  }

  @Test
  public void expectationFailed() throws Exception {
    // The handler always answers 417 with an empty body, whatever headers the request carries.
    testServer.addRequestHandler("/headerExpectationFailed", (request, responseSender) -> {
      responseSender.responseReady(new BaseHttp2Response(HttpStatus.EXPECTATION_FAILED, new EmptyHttpEntity()),
                                  new NoOpResponseStatusCallback());
    }).start();
    // The Expect header carries a value other than 100-continue; the client still sends the
    // request and returns the 417 as the response.
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/headerExpectationFailed", serverPort.getNumber()))
            .addHeader("Expect", "wrongValue")
            .method("GET")
            .entity(new EmptyHttpEntity()).build();

    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.EXPECTATION_FAILED.getStatusCode()));
  }

  @Test
  public void requestBodyNotSendOn417() throws Exception {
    testServer.addRequestHandler("/headerExpectationFailed", (request, responseSender) -> {
      responseSender.responseReady(new BaseHttp2Response(HttpStatus.EXPECTATION_FAILED, new EmptyHttpEntity()),
                                   new NoOpResponseStatusCallback());
    }).start();
    // Same 417 handler, but the request body is a stream that fails as soon as anything reads it.
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/headerExpectationFailed", serverPort.getNumber()))
            .addHeader("Expect", "wrongValue")
            .method("GET")
            .entity(new InputStreamHttpEntity(new InputStream() {

              @Override
              public int read() throws IOException {
                // InputStream's bulk read methods call this single-byte read, so every way of
                // reading the body throws. The test expects the 417, which the handler sends
                // without touching the body.
                throw new IOException("Payload should not be consumed");
              }
            }))
            .build();

    // Reaching a 417 here means the exchange completed without the body being required.
    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.EXPECTATION_FAILED.getStatusCode()));
  }

  @Test
  public void requestBodySentAfter100Continue() throws Exception {
    String serverResponse = "Hello from server";
    testServer.addRequestHandler("/100Continue", (request, responseSender) -> {
      responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, new StringHttpEntity(serverResponse)),
                                   new NoOpResponseStatusCallback());
    }).start();
    // HttpHeaderValues.CONTINUE is Netty's 100-continue token, so this is a well-formed
    // expectation and the body should follow the server's go-ahead.
    HttpRequest httpRequest =
        HttpRequest.builder()
            .uri(String.format("http://localhost:%d/100Continue", serverPort.getNumber()))
            .addHeader("Expect", HttpHeaderValues.CONTINUE.toString())
            .method("GET")
            .entity(new StringHttpEntity("Hello From Client"))
            .build();

    HttpResponse response = client.sendAsync(httpRequest).get();
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    // The handler's text arrives intact after the 100-continue exchange.
    assertThat(getBodyFromResponse(response), is(serverResponse));
  }

  @Test
  @Issue("W-15631467")
  public void testExpectContinueBehavior() throws Exception {
      // Configura el handler para que responda a la solicitud con 100 Continue
      testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
          // Verifica si el servidor recibe el encabezado "Expect: 100-continue"
          if (request.getRequest().getHeaders().containsKey("Expect")) {
              // Enviar la respuesta 100 Continue
              responseSender.responseReady(new BaseHttp2Response(HttpStatus.CONTINUE, new EmptyHttpEntity()),
                      new NoOpResponseStatusCallback());
          }

          // Enviar una respuesta final después del 100 Continue
          HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
          // Both responses go through the same responseSender. The client is expected to skip the
          // interim 100 and complete the future with the 200 that follows.
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, responseContent), new NoOpResponseStatusCallback());
      }).start();

      // Prepara una solicitud con encabezado "Expect: 100-continue"
      HttpRequest httpRequest = HttpRequest.builder()
              .uri(String.format("http://localhost:%d/expectContinue", serverPort.getNumber()))
              .method("POST")
              .addHeader("Expect", "100-continue") // Encabezado que indica el uso del handshake
              .entity(new StringHttpEntity("This is the body of the request.")) // El cuerpo de la solicitud
              .build();

      // Enviar la solicitud y esperar la respuesta
      HttpResponse response = client.sendAsync(httpRequest).get();

      // Verificar que el servidor respondió correctamente
      assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));

      // Verificar que el cuerpo de la respuesta sea el esperado
      final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
      assertThat(responseContentAsString, is("Request processed successfully!"));
  }

  @Test
  @Issue("W-16935919")
  public void testExpectContinueBehaviorWithTransferEncodingChunked()
      throws Exception {
    // Configura el handler para que responda a la solicitud con 100 Continue
    testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
      // Verifica si el servidor recibe el encabezado "Expect: 100-continue"
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        // Enviar la respuesta 100 Continue
        responseSender.responseReady(new BaseHttp2Response(HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }
      // Drains the whole chunked body before replying, so the 200 is sent only after every byte of
      // the upload has been read.
      consumeContentAndRespond(request, responseSender);
    }).start();

    // Prepara una solicitud con encabezado "Expect: 100-continue"
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(String.format("http://localhost:%d/expectContinue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue") // Encabezado que indica el uso del handshake
        .addHeader("transfer-encoding", "chunked")
        .entity(new InputStreamHttpEntity(new DummyInputStream(64 * 1024 * 1024))) // El cuerpo de la solicitud
        .build();

    // Enviar la solicitud y esperar la respuesta
    HttpResponse response = client.sendAsync(httpRequest).get();

    // Verificar que el servidor respondió correctamente
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));

    // Verificar que el cuerpo de la respuesta sea el esperado
    final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    // Only the prefix is checked; the full text for the 64 MiB stream would report 64 × 1024 ×
    // 1024 = 67108864 bytes.
    assertThat(responseContentAsString, containsString("Request length"));
  }

  @Test
  @Issue("W-17142270")
  public void testExpectContinueBehaviourWithNonStreamingBody() throws Exception {
    // Counted down by the handler after it has sent the final response.
    final CountDownLatch latch = new CountDownLatch(1);

    final String bodyContent = "This is the body of the streaming request.";
    // A non-streaming entity whose bytes and stream both come from the same string, with a known
    // length.
    final HttpEntity requestEntity = new HttpEntity() {

      @Override
      public boolean isStreaming() {
        // Reports a body held in memory rather than one to be read from a stream.
        return false;
      }

      @Override
      public boolean isComposed() {
        return false;
      }

      @Override
      public InputStream getContent() {
        return new ByteArrayInputStream(bodyContent.getBytes(StandardCharsets.UTF_8));
      }

      @Override
      public byte[] getBytes() {
        return bodyContent.getBytes(StandardCharsets.UTF_8);
      }

      @Override
      public Collection<HttpPart> getParts() {
        return List.of();
      }

      @Override
      public Optional<Long> getLength() {
        // The length is the character count, which equals the UTF-8 byte count because the text is
        // ASCII: 42 for this string.
        return Optional.of((long) bodyContent.length());
      }
    };

    testServer.addRequestHandler("/100Continue", (request, responseSender) -> {
      // Verifica si el servidor recibe el encabezado "Expect: 100-continue"
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        // Enviar la respuesta 100 Continue
        responseSender.responseReady(new BaseHttp2Response(HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }

      // Enviar una respuesta final después del 100 Continue
      HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
      responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, responseContent), new NoOpResponseStatusCallback());
      // Runs after both responses have been handed to the sender, so the latch signals that the
      // handler finished.
      latch.countDown();
    }).start();

    // Prepara una solicitud con encabezado "Expect: 100-continue"
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(String.format("http://localhost:%d/100Continue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue") // Encabezado que indica el uso del handshake
        .entity(requestEntity) // El cuerpo de la solicitud
        .build();

    CompletableFuture<HttpResponse> responseFuture = client.sendAsync(httpRequest);

    HttpResponse response = responseFuture.get();
    // Waiting on the latch after get() confirms the handler ran to its end, not only that the
    // client received a response.
    latch.await();

    // Verificar que el servidor respondió correctamente
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));

    // Verificar que el cuerpo de la respuesta sea el esperado
    final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseContentAsString, is("Request processed successfully!"));
  }

  @Test
  @Issue("W-16935919")
  public void testExpectContinueBehaviourWithStreamingBody() throws Exception {
    final CountDownLatch latch = new CountDownLatch(1);

    final String bodyContent = "This is the body of the request.";
    // A single stream instance is returned on every getContent call, so the body can be consumed
    // only once.
    final InputStream bodyStream = new ByteArrayInputStream(bodyContent.getBytes(StandardCharsets.UTF_8));

    // A streaming entity with no length and no byte array: the stream is the only way to reach the
    // body.
    final HttpEntity requestEntity = new HttpEntity() {

      @Override
      public boolean isStreaming() {
        return true;
      }

      @Override
      public boolean isComposed() {
        return false;
      }

      @Override
      public InputStream getContent() {
        return bodyStream;
      }

      @Override
      public byte[] getBytes() {
        // An empty array, so a sender that used getBytes instead of the stream would transmit no
        // body.
        return new byte[0];
      }

      @Override
      public Collection<HttpPart> getParts() {
        return List.of();
      }

      @Override
      public Optional<Long> getLength() {
        // No length is known, so the client cannot take a Content-Length from the entity.
        return Optional.empty();
      }
    };

    testServer.addRequestHandler("/100Continue", (request, responseSender) -> {
      // Verifica si el servidor recibe el encabezado "Expect: 100-continue"
      if (request.getRequest().getHeaders().containsKey("Expect")) {
        // Enviar la respuesta 100 Continue
        responseSender.responseReady(new BaseHttp2Response(HttpStatus.CONTINUE, new EmptyHttpEntity()),
                                     new NoOpResponseStatusCallback());
      }

      // Enviar una respuesta final después del 100 Continue
      HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
      responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, responseContent), new NoOpResponseStatusCallback());
      latch.countDown();
    }).start();

    // Prepara una solicitud con encabezado "Expect: 100-continue"
    HttpRequest httpRequest = HttpRequest.builder()
        .uri(String.format("http://localhost:%d/100Continue", serverPort.getNumber()))
        .method("POST")
        .addHeader("Expect", "100-continue") // Encabezado que indica el uso del handshake
        .entity(requestEntity) // El cuerpo de la solicitud
        .build();

    CompletableFuture<HttpResponse> responseFuture = client.sendAsync(httpRequest);

    // The future completes with the 200 after the server's 100 Continue.
    HttpResponse response = responseFuture.get();
    // Ensures the handler reached its countDown after sending both responses.
    latch.await();

    // Verificar que el servidor respondió correctamente
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));

    // Verificar que el cuerpo de la respuesta sea el esperado
    final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseContentAsString, is("Request processed successfully!"));
  }

  @Test
  @Issue("W-15631467")
  public void testClientClosesConnectionAfter100Continue() throws Exception {
      // Configura el handler que responde con 100 Continue y luego con la respuesta final
      testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
          // Verifica si el servidor recibe el encabezado "Expect: 100-continue"
          if (request.getRequest().getHeaders().containsKey("Expect")) {
              // Enviar la respuesta 100 Continue
              responseSender.responseReady(new BaseHttp2Response(HttpStatus.CONTINUE, new EmptyHttpEntity()),
                      new NoOpResponseStatusCallback());
          }

          // Respuesta final al cliente
          final HttpEntity responseContent = new StringHttpEntity("This message should not be sent!");
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, responseContent), new NoOpResponseStatusCallback());
      }).start();

      // Prepara una solicitud con encabezado "Expect: 100-continue" y cuerpo de la solicitud
      HttpRequest httpRequest = HttpRequest.builder()
              .uri(String.format("http://localhost:%d/expectContinue", serverPort.getNumber()))
              .method("POST")
              .addHeader("Expect", "100-continue") // Indicación de handshake
              .entity(new StringHttpEntity("This is the body of the request."))
              .build();

      // Enviar la solicitud y cancelarla inmediatamente
      CompletableFuture<HttpResponse> responseFuture = client.sendAsync(httpRequest);
      // cancel(true) completes the future at once with a CancellationException, whatever the
      // server does afterwards.
      responseFuture.cancel(true);

      // El test pasa si la solicitud queda cancelada sin recibir respuesta
      try {
          // A cancelled CompletableFuture throws CancellationException directly from get(), not
          // wrapped in ExecutionException, which is what the catch expects.
          responseFuture.get();
          fail("Expected the client to close the connection and not receive a response");
      } catch (CancellationException e) {
          // Pass: the request was cancelled
      }
  }


  @Test
  @Issue("W-15631467")
  public void testServerIgnoresExpect100Continue() throws Exception {
      // Configura el handler que ignora el 100 Continue y responde de inmediato
      testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
          // Ignora la cabecera "Expect: 100-continue" y responde con un 200 OK directamente
          HttpEntity responseContent = new StringHttpEntity("Server ignored 100-continue.");
          // Sends 200 at once without any 100 Continue, even though the request asks for one.
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, responseContent), new NoOpResponseStatusCallback());
      }).start();

      // Prepara la solicitud con "Expect: 100-continue"
      HttpRequest httpRequest = HttpRequest.builder()
              .uri(String.format("http://localhost:%d/expectContinue", serverPort.getNumber()))
              .method("POST")
              .addHeader("Expect", "100-continue")
              .entity(new StringHttpEntity("This is the body of the request."))
              .build();

      // The client is expected to complete with the direct 200 although no interim 100 came first.
      HttpResponse response = client.sendAsync(httpRequest).get();

      // El servidor ignora el handshake y responde correctamente
      assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));

      // Verifica que se recibió el mensaje correcto del servidor
      final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
      assertThat(responseContentAsString, is("Server ignored 100-continue."));
  }

  @Test
  @Issue("W-15631467")
  public void testServerRejectsWith417ExpectationFailed() throws Exception {
      // Configura el handler que rechaza el "100 Continue" con un error 417 (Expectation Failed)
      testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
          HttpEntity responseContent = new StringHttpEntity("Expectation failed.");
          // Refuses every request to the path with 417 and a body, without sending a 100 first.
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.EXPECTATION_FAILED, responseContent), new NoOpResponseStatusCallback());
      }).start();

      // Prepara la solicitud con "Expect: 100-continue"
      HttpRequest httpRequest = HttpRequest.builder()
              .uri(String.format("http://localhost:%d/expectContinue", serverPort.getNumber()))
              .method("POST")
              .addHeader("Expect", "100-continue")
              .entity(new StringHttpEntity("This is the body of the request."))
              .build();

      // The 417 comes back as the response, with its body readable like any other.
      HttpResponse response = client.sendAsync(httpRequest).get();

      // El cliente debería detectar la respuesta 417 Expectation Failed
      assertThat(response.getStatusCode(), is(HttpStatus.EXPECTATION_FAILED.getStatusCode()));

      // Verifica que el servidor rechazó la solicitud
      final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
      assertThat(responseContentAsString, is("Expectation failed."));
  }

  @Test
  @Issue("W-15631467")
  public void testServerSendsErrorAfter100Continue() throws Exception {
      // Configura el handler que responde a "100 Continue" pero luego devuelve un error 500 (Internal Server Error)
      testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
          // Verifica si la cabecera "Expect: 100-continue" está presente
          if (request.getRequest().getHeaders().containsKey("Expect")) {
              // Enviar "100 Continue" al recibir el handshake
              responseSender.responseReady(new BaseHttp2Response(HttpStatus.CONTINUE, new EmptyHttpEntity()), new NoOpResponseStatusCallback());
          }

          // Luego de enviar "100 Continue", envía un error 500
          HttpEntity errorContent = new StringHttpEntity("Internal Server Error.");
          // The final 500 follows the interim 100 through the same sender.
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.INTERNAL_SERVER_ERROR, errorContent), new NoOpResponseStatusCallback());
      }).start();

      // Prepara la solicitud con "Expect: 100-continue"
      HttpRequest httpRequest = HttpRequest.builder()
              .uri(String.format("http://localhost:%d/expectContinue", serverPort.getNumber()))
              .method("POST")
              .addHeader("Expect", "100-continue")
              .entity(new StringHttpEntity("This is the body of the request."))
              .build();

      // A server error after the 100 is returned as the response, not as a failed future.
      HttpResponse response = client.sendAsync(httpRequest).get();

      // Verifica que el servidor devolvió un error 500
      assertThat(response.getStatusCode(), is(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode()));

      // Verifica el contenido del error recibido
      final String responseContentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
      assertThat(responseContentAsString, is("Internal Server Error."));
  }

  @Test
  @Issue("W-15631467")
  public void testExpectContinueWithNewLineSeparator() throws Exception {
      // Configura el servidor para responder con "100 Continue" y luego procesar la solicitud
      testServer.addRequestHandler("/expectContinue", (request, responseSender) -> {
          // Verifica que el servidor recibió el encabezado "Expect: 100-continue"
          if (request.getRequest().getHeaders().containsKey("Expect")) {
              // Enviar la respuesta 100 Continue
              responseSender.responseReady(new BaseHttp2Response(HttpStatus.CONTINUE, new EmptyHttpEntity()), new NoOpResponseStatusCallback());
          }

          // Enviar una respuesta final al cliente
          HttpEntity responseContent = new StringHttpEntity("Request processed successfully!");
          responseSender.responseReady(new BaseHttp2Response(HttpStatus.OK, responseContent), new NoOpResponseStatusCallback());
      }).start();

      // Caso 1: Enviar la solicitud con el encabezado "Expect: 100-continue " incluyendo un separador la línea.
      HttpRequest httpRequestNewLine = HttpRequest.builder()
              .uri(String.format("http://localhost:%d/expectContinue", serverPort.getNumber()))
              .method("POST")
              .addHeader("Expect", "100-continue \n") // Encabezado con '\n' al final
              .entity(new StringHttpEntity("This is the body of the request using \\n line separator."))
              .build();

      // The Expect value carries a trailing space and newline; the test expects the exchange still
      // to complete with 200 and the handler's text.
      HttpResponse responseNewLine = client.sendAsync(httpRequestNewLine).get();

      // Verifica que el servidor procesó correctamente la solicitud
      assertThat(responseNewLine.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
      String responseContentNewLine = IOUtils.toString(responseNewLine.getEntity().getContent(), StandardCharsets.UTF_8);
      assertThat(responseContentNewLine, is("Request processed successfully!"));
  }

  @Test
  @Issue("W-15631644")
  public void sendsSeveralLargeRequestStreamInParallel() throws ExecutionException, InterruptedException, IOException {
    // Just under 1Gb per request
    final int requestLength = (1024 * 1024 * 1024) - 1;
    // 16 parallel requests of 1,073,741,823 bytes each. That fits in an int (maximum
    // 2,147,483,647), as the int counter in consumeContentAndRespond requires.
    sendMultipleStreamingRequestsInParallel(16, requestLength);
  }

  @Test
  @Issue("W-15631644")
  public void sendsManyMediumRequestStreamInParallel() throws ExecutionException, InterruptedException, IOException {
    // 32 × 1024 × 1024 = 33,554,432 bytes per request, sent 100 at a time: many more streams in
    // flight, each much smaller.
    final int requestLength = 32 * 1024 * 1024;
    sendMultipleStreamingRequestsInParallel(100, requestLength);
  }

  @Test
  @Issue("W-17051925")
  public void testResolverGroupWithProxyConfiguredAsTunnel() {
    // Crear configuración del proxy
    ProxyConfig proxyConfig = mockProxyConfig();
    // A mock SslContext is enough, because the test sends no request and only inspects how the
    // client was assembled.
    SslContext sslContext = mock(SslContext.class);

    // Crear el cliente con el proxy configurado
    NettyHttpClient clientWithProxyAndSSL = NettyHttpClient.builder()
        .withProxyConfig(proxyConfig)
        .withSslContext(sslContext)
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .build();
    // Started before the resolver is read, so the check sees the group in use by a running client.
    clientWithProxyAndSSL.start();

    // Obtener el resolverGroup y validar que sea InetNoopAddressResolverGroup
    AddressResolverGroup<InetSocketAddress> resolverGroup = clientWithProxyAndSSL.getResolverGroup();
    // is() compares with equals, so a client with both a proxy and an SSL context must hold the
    // InetNoopAddressResolverGroup singleton.
    assertThat(resolverGroup, is(InetNoopAddressResolverGroup.INSTANCE));
    clientWithProxyAndSSL.stop();
  }

  @Test
  @Issue("W-17051925")
  public void testResolverGroupWithoutProxy() throws Exception {
    // Crear el cliente sin proxy configurado
    NettyHttpClient clientWithoutProxy = NettyHttpClient.builder()
        .withConnectionIdleTimeout(CONNECTION_IDLE_TIMEOUT)
        .withUsingPersistentConnections(true)
        .build();
    clientWithoutProxy.start();

    // Obtener el resolverGroup y validar que sea RoundRobinDnsAddressResolverGroup
    AddressResolverGroup<InetSocketAddress> resolverGroup = clientWithoutProxy.getResolverGroup();
    // Without a proxy the client resolves names itself. RoundRobinDnsAddressResolverGroup is
    // Netty's DNS resolver group that rotates through the addresses a name resolves to.
    assertThat(resolverGroup, instanceOf(RoundRobinDnsAddressResolverGroup.class));
    clientWithoutProxy.stop();
  }

  @Test
  @Issue("W-15631628")
  public void sendGetRequestRedirected() throws Exception {
      // Add request handler for the redirect
      testServer.addRequestHandler("/redirect", (request, responseSender) -> {
          final MultiMap<String, String> headers = new MultiMap<>();
          // A relative location, so the client must resolve it against the original URI and
          // request /final on the same host and port.
          headers.put(HttpHeaders.Names.LOCATION, "/final");
          final HttpResponse redirectResponse = HttpResponse.builder()
                  .entity(new StringHttpEntity("Redirecting"))
                  .headers(headers)
                  .statusCode(HttpStatus.FOUND.getStatusCode())
                  .build();
          
          responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
      }).start();
  
      // Add request handler for the final destination
      testServer.addRequestHandler("/final", (request, responseSender) -> {
          final HttpResponse finalResponse = HttpResponse.builder()
                  .entity(new StringHttpEntity("Final Destination Reached"))
                  .statusCode(HttpStatus.OK.getStatusCode())
                  .build();
          
          responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
      }).start();
  
      HttpRequest httpRequest =
          HttpRequest.builder()
              .uri(String.format("http://localhost:%d/redirect", serverPort.getNumber()))
              .method("GET")
              .entity(new EmptyHttpEntity())
              .build();

      // With redirects followed, the future completes only with the response from the redirect
      // target.
      HttpResponse response = client.sendAsync(httpRequest, 
                                               HttpRequestOptions.builder()
                                                                 .followsRedirect(true)
                                                                 .build())
                                    .get();
      // 200 rather than 302 shows the redirect was followed to /final.
      assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
  
      final String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
      assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Issue("W-15631628")
  public void sendGetRequestNotRedirected() throws Exception {
      // Add request handler for the redirect to an external domain
      testServer.addRequestHandler("/redirect", (request, responseSender) -> {
          final MultiMap<String, String> headers = new MultiMap<>();
          // An absolute location on another host, which the client must not contact when redirects
          // are off.
          headers.put(HttpHeaders.Names.LOCATION, "http://www.example.com/");
          final HttpResponse redirectResponse = HttpResponse.builder()
                  .entity(new StringHttpEntity("Redirecting"))
                  .headers(headers)
                  .statusCode(HttpStatus.FOUND.getStatusCode())
                  .build();
          responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
      }).start();
  
      HttpRequest httpRequest =
          HttpRequest.builder()
              .uri(String.format("http://localhost:%d/redirect", serverPort.getNumber()))
              .method("GET")
              .entity(new EmptyHttpEntity())
              .build();
  
      // followsRedirect(false) makes the client return the 302 itself.
      HttpResponse response = client.sendAsync(httpRequest, 
                                               HttpRequestOptions.builder()
                                                                 .followsRedirect(false)
                                                                 .build())
                                    .get();
      assertThat(response.getStatusCode(), is(HttpStatus.FOUND.getStatusCode()));
      // The Location header reaches the caller unchanged, so it can decide what to do with the
      // redirect.
      assertThat(response.getHeaders().get(HttpHeaders.Names.LOCATION), is("http://www.example.com/"));
  }

  @Test
  @Ignore("W-17405565")
  public void sendGetRequestOnRedirectFilterExpiredCookies() throws Exception {
    // Add request handler for the redirect with cookies
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
        final MultiMap<String, String> headers = new MultiMap<>();
        headers.put(HttpHeaders.Names.LOCATION, "/final");
        // A cookie whose expiry lies in the future, so it is expected to travel with the
        // redirected request.
        headers.put(HttpHeaders.Names.SET_COOKIE, "ValidCookie=ValidValue; Expires=Thu, 01 Jan 2070 00:00:01 GMT; Path=/");
        final HttpResponse redirectResponse = HttpResponse.builder()
        .entity(new StringHttpEntity("Redirecting"))
        .headers(headers)
        .statusCode(HttpStatus.FOUND.getStatusCode())
        .build();
        responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    // Add request handler for the final destination to verify cookie propagation
    testServer.addRequestHandler("/final", (request, responseSender) -> {
        final MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
        // Checked on the server side when the redirected request reaches /final.
        assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(true));
        assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE), containsString("ValidCookie=ValidValue"));      
        final HttpResponse finalResponse = HttpResponse.builder()
        .entity(new StringHttpEntity("Final Destination Reached"))
        .statusCode(HttpStatus.OK.getStatusCode())
        .build();
        responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();

    HttpRequest httpRequest = HttpRequest.builder()
                                          .uri(String.format("http://localhost:%d/redirect", serverPort.getNumber()))
                                          .method("GET")
                                          .entity(new EmptyHttpEntity())
                                          .build();

    HttpResponse response = client.sendAsync(httpRequest, 
                                              HttpRequestOptions.builder()
                                                                .followsRedirect(true)
                                                                .build())
                                  .get();
                                  
    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    final String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  @Test
  @Ignore("W-17405565")
  public void sendGetRequestOnRedirectPropagatesValidCookies() throws Exception {
    // Add request handler for the redirect with cookies
    testServer.addRequestHandler("/redirect", (request, responseSender) -> {
        final MultiMap<String, String> headers = new MultiMap<String, String>();
        headers.put(HttpHeaders.Names.LOCATION, "/final");
        headers.put(HttpHeaders.Names.SET_COOKIE, "ValidCookie=ValidValue; Path=/; HttpOnly");
        // A second Set-Cookie under the same key, whose expiry is already past, so only the first
        // cookie should be sent on.
        headers.put(HttpHeaders.Names.SET_COOKIE, "ExpiredCookie=ExpiredValue; Expires=Thu, 01 Jan 1970 00:00:01 GMT; Path=/");

        final HttpResponse redirectResponse = HttpResponse.builder()
                                                          .entity(new StringHttpEntity("Redirecting"))
                                                          .headers(headers)
                                                          .statusCode(HttpStatus.FOUND.getStatusCode())
                                                          .build();

        responseSender.responseReady(redirectResponse, new NoOpResponseStatusCallback());
    }).start();

    // Add request handler for the final destination to verify cookie propagation
    testServer.addRequestHandler("/final", (request, responseSender) -> {
        final MultiMap<String, String> requestHeaders = request.getRequest().getHeaders();
        
        assertThat(requestHeaders.containsKey(HttpHeaders.Names.COOKIE), is(true));
        assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE), containsString("ValidCookie=ValidValue"));
        // The expired cookie must be left out of the forwarded Cookie header.
        assertThat(requestHeaders.get(HttpHeaders.Names.COOKIE), not(containsString("ExpiredCookie=ExpiredValue")));

        final HttpResponse finalResponse = HttpResponse.builder()
                                                       .entity(new StringHttpEntity("Final Destination Reached"))
                                                       .statusCode(HttpStatus.OK.getStatusCode())
                                                       .build();

        responseSender.responseReady(finalResponse, new NoOpResponseStatusCallback());
    }).start();


    HttpRequest httpRequest = HttpRequest.builder()
                                        .uri(String.format("http://localhost:%d/redirect", serverPort.getNumber()))
                                        .method("GET")
                                        .entity(new EmptyHttpEntity())
                                        .build();

    HttpResponse response = client.sendAsync(httpRequest,
                                            HttpRequestOptions.builder()
                                                              .followsRedirect(true)
                                                              .build())
                                  .get();

    assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
    final String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseContent, is("Final Destination Reached"));
  }

  private ProxyConfig mockProxyConfig() {
    // Mock del ProxyConfig con host y puerto configurados
    ProxyConfig proxyConfig = mock(ProxyConfig.class);
    // Only host and port are stubbed; every other getter of the mock returns Mockito's default of
    // null, 0 or false.
    when(proxyConfig.getHost()).thenReturn("proxyHost");
    when(proxyConfig.getPort()).thenReturn(8080);
    return proxyConfig;
  }

  /**
   * Sends requestsNumber streamed POSTs of requestsLength synthetic bytes at once and checks that
   * each reply counts its full body.
   */
  private void sendMultipleStreamingRequestsInParallel(int requestsNumber, int requestsLength)
      throws InterruptedException, ExecutionException, IOException {
    // A work-stealing pool sized to the request count, so each request body can be drained on its
    // own worker.
    final ExecutorService executor = Executors.newWorkStealingPool(requestsNumber);
    testServer.addRequestHandler("/countBytes", (request, responseSender) -> {
      // Submitting to the pool lets the handler return at once, while the body is read on a worker
      // thread.
      executor.submit(() -> {
        consumeContentAndRespond(request, responseSender);
      });
    }).start();
    List<CompletableFuture<HttpResponse>> futureList = new ArrayList<>(requestsNumber);
    // Every request is sent before any future is awaited, so all of them are in flight at the same
    // time.
    for (int i = 0; i < requestsNumber; i++) {
      final HttpRequest httpRequest =
          HttpRequest.builder()
              .uri(String.format("http://localhost:%d/countBytes", serverPort.getNumber()))
              .method("POST")
              .entity(new InputStreamHttpEntity(new DummyInputStream(requestsLength)))
              .build();
      futureList.add(client.sendAsync(httpRequest));
    }
    // Futures are awaited in send order, and each reply must report exactly requestsLength bytes.
    for (CompletableFuture<HttpResponse> future : futureList) {
      final HttpResponse response = future.get();
      assertThat(response.getStatusCode(), is(HttpStatus.OK.getStatusCode()));
      assertThat(getBodyFromResponse(response), is("Request length was: " + requestsLength));
    }
    // The pool is shut down only after all replies pass; a failing assertion leaves it to the JVM.
    executor.shutdown();
  }

  /**
   * Reads the request body in 1024-byte chunks until end of stream, then answers 200 with the byte
   * count in the text. An IOException ends the loop like end of stream, so a broken upload still
   * gets a reply counting only the bytes read before the failure. The counter is an int, so bodies
   * must stay below 2,147,483,648 bytes.
   */
  private static void consumeContentAndRespond(HttpRequestContext request, HttpResponseReadyCallback responseSender) {
    final InputStream content = request.getRequest().getEntity().getContent();
    boolean closed = false;
    byte[] buf = new byte[1024];
    int totalReadBytes = 0;

    while (!closed) {
      try {
        // With a 2500-byte body from DummyInputStream the reads return 1024, 1024, 452 and then
        // -1, so the reply reports 2500.
        int readBytes = content.read(buf);
        if (readBytes == -1) {
          closed = true;
        } else {
          totalReadBytes += readBytes;
        }
      } catch (IOException e) {
        // Stops reading but still falls through to the reply below, so the client gets an answer
        // instead of a hang.
        closed = true;
      }
    }
    // The text must match what sendMultipleStreamingRequestsInParallel builds from requestsLength,
    // or its equality check fails.
    responseSender.responseReady(
                                 new BaseHttp2Response(HttpStatus.OK, new StringHttpEntity("Request length was: " + totalReadBytes)),
                                 new NoOpResponseStatusCallback());
  }

  /**
   * Reads the whole response entity as UTF-8, and try-with-resources closes the stream afterwards,
   * even when reading fails.
   */
  private String getBodyFromResponse(HttpResponse response) throws IOException, InterruptedException {
    try (InputStream responseInputStream = response.getEntity().getContent()) {
      return IOUtils.toString(responseInputStream, StandardCharsets.UTF_8);
    }
  }

  /**
   * A synthetic body of a set length that is never allocated: reads only advance a counter. The
   * methods are synchronized, so concurrent reads still add up to exactly streamLength.
   */
  private static final class DummyInputStream extends InputStream {

    private final int streamLength;
    /**
     * Ranges from 0 to streamLength; reaching streamLength marks the end of the stream.
     */
    private int alreadyRead;

    private DummyInputStream(int length) {
      this.streamLength = length;
      this.alreadyRead = 0;
    }

    @Override
    public synchronized int read() throws IOException {
      // At the end it returns -1; otherwise each single-byte read yields the value 0 and counts
      // one byte.
      if (alreadyRead == streamLength) {
        return -1;
      }
      alreadyRead++;
      // Every byte of the synthetic body reads as 0.
      return 0;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
      if (alreadyRead == streamLength) {
        return -1;
      }
      // The bulk read never writes into b, so the caller sees whatever the array already held
      // (zeros for a new array); only the returned count matters. With streamLength 2500 and len
      // 1024 it returns 1024, then 1024, then 3072 exceeds 2500 so it returns the remaining 452
      // and marks the end, and the next call returns -1.
      if (alreadyRead + len > streamLength) {
        int available = streamLength - alreadyRead;
        alreadyRead = streamLength;
        return available;
      } else {
        // A full-length read; len 0 returns 0 without moving the position.
        alreadyRead += len;
        return len;
      }
    }
  }

}
