/*
 * Tests how a Netty-based HTTP client behaves when a TLS renegotiation is forced on a live
 * connection, once over TLSv1.2 and once over TLSv1.3. Each test starts a Reactor Netty HTTPS
 * server locked to one protocol and sends a normal request through the matching client to prove
 * the handshake works. It then reaches the client's inner Reactor Netty HttpClient by reflection
 * and opens a new connection whose connect hook calls renegotiate on the SslHandler. A latch and
 * an AtomicReference carry completion and any failure from the event-loop thread back to the test
 * thread.
 */
package org.mule.service.http.test.netty.impl.client;

import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.IdleStateHandler;
import io.qameta.allure.Issue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.NettyHttpClient;
import org.mule.service.http.netty.impl.client.ReactorNettyClient;
import org.mule.service.http.test.common.AbstractHttpTestCase;
import org.mule.service.http.test.netty.tck.ExecutorRule;
import org.mule.service.http.test.netty.utils.FipsTestHelper;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

public class NettyHttpClientTLSRenegotiateTestCase extends AbstractHttpTestCase {

  /**
   * JDK TLS properties set for each test so that a server certificate change and legacy hello
   * messages are accepted and client-initiated renegotiation is not rejected by the JDK.
   */
  @Rule
  public final SystemProperty allowUnsafeCertChange =
      new SystemProperty("jdk.tls.allowUnsafeServerCertChange", "true");

  @Rule
  public final SystemProperty allowLegacyHelloMessages =
      new SystemProperty("jdk.tls.allowLegacyHelloMessages", "true");

  @Rule
  public final SystemProperty rejectClientInitiatedRenegotiation =
      new SystemProperty("jdk.tls.rejectClientInitiatedRenegotiation", "false");

  /**
   * Both tests bind their server to this port, and each disposes the server in its finally block
   * so the port is free again for the next test.
   */
  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  /**
   * One executor is shared by the class and serves as the IO task scheduler for both clients.
   */
  @ClassRule
  public static ExecutorRule executorRule = new ExecutorRule();

  private NettyHttpClient httpClientUsingTLSv12;
  private NettyHttpClient httpClientUsingTLSv13;

  @Before
  public void setUp() throws Exception {
    // The two clients differ only in the single enabled protocol; both trust any certificate, so
    // the self-signed or keystore server certificate is accepted without verification.
    httpClientUsingTLSv12 = NettyHttpClient.builder()
        .withConnectionIdleTimeout(10000)
        .withSslContext(SslContextBuilder.forClient()
            .sslProvider(SslProvider.JDK)
            .trustManager(InsecureTrustManagerFactory.INSTANCE)
            .protocols("TLSv1.2")
            .build())
        .withUsingPersistentConnections(true)
        .withIOTasksScheduler(executorRule.getExecutor())
        .build();

    httpClientUsingTLSv13 = NettyHttpClient.builder()
        .withConnectionIdleTimeout(10000)
        .withSslContext(SslContextBuilder.forClient()
            .sslProvider(SslProvider.JDK)
            .trustManager(InsecureTrustManagerFactory.INSTANCE)
            .protocols("TLSv1.3")
            .build())
        .withUsingPersistentConnections(true)
        .withIOTasksScheduler(executorRule.getExecutor())
        .build();

    // Both clients must be started before sendAsync is called on them, and tearDown stops both
    // after every test.
    httpClientUsingTLSv12.start();
    httpClientUsingTLSv13.start();
  }

  @After
  public void tearDown() {
    httpClientUsingTLSv12.stop();
    httpClientUsingTLSv13.stop();
  }

  @Test
  @Issue("W-17849284")
  public void testTLSv1_2RenegotiationShouldBeAttempted() throws Exception {
    DisposableServer server = null;
    try {
      // The server sends keep-alive and adds an IdleStateHandler that raises an all-idle event
      // after 30 seconds with no reads or writes.
      server = HttpServer.create()
          .port(serverPort.getNumber())
          .secure(spec -> {
            try {
              spec.sslContext(buildSslContext("TLSv1.2"));
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          })
          .doOnConnection(conn -> conn.addHandlerLast(new IdleStateHandler(0, 0, 30)))
          .route(routes -> routes
              .get("/test-tls-v1_2", (request, response) -> response
                  .header("Connection", "keep-alive")
                  .sendString(Mono.just("renegotiation"))))
          .bindNow();

      String serverUrl = String.format("https://localhost:%d/test-tls-v1_2", serverPort.getNumber());

      HttpRequest httpRequest = HttpRequest.builder()
          .uri(serverUrl)
          .method("GET")
          .entity(new EmptyHttpEntity())
          .build();

      // get() blocks until the response arrives, so a plain TLSv1.2 handshake and request must
      // succeed before any renegotiation is tried.
      HttpResponse response = httpClientUsingTLSv12.sendAsync(httpRequest).get();
      assertThat(response, is(notNullValue()));
      String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
      assertThat(responseBody, containsString("renegotiation"));

      CountDownLatch latch = new CountDownLatch(1);
      AtomicReference<Throwable> renegotiationError = new AtomicReference<>();

      // This second request goes through the inner HttpClient so that doOnConnected can act on the
      // raw channel. The latch starts at 1 and is counted down both in the hook's finally and on
      // stream termination, so whichever happens first releases the waiting thread.
      getHttpClient(getReactorNettyClient(httpClientUsingTLSv12))
          .doOnConnected(conn -> {
            try {
              Channel channel = conn.channel();
              ChannelPipeline pipeline = channel.pipeline();
              SslHandler sslHandler = pipeline.get(SslHandler.class);

              if (sslHandler != null) {
                // The future returned by renegotiate is not waited on, so the latch may open
                // before the renegotiation has finished.
                sslHandler.renegotiate();
              } else {
                renegotiationError.set(new IllegalStateException("SslHandler not found in pipeline"));
              }
            } catch (Throwable t) {
              renegotiationError.set(t);
            } finally {
              latch.countDown();
            }
          })
          .baseUrl(serverUrl)
          .get()
          .response()
          .doOnTerminate(latch::countDown)
          .subscribe(r -> {
          }, error -> renegotiationError.compareAndSet(null, error));

      // Wait for the renegotiation to complete
      latch.await(10, TimeUnit.SECONDS);

      // The result of the timed await is not checked. The test passes when no error was recorded;
      // compareAndSet keeps the first error, and if one exists, its cause (or the error itself
      // when it has no cause) must be an SSLHandshakeException whose message contains
      // no_renegotiation, meaning the server refused the renegotiation.
      Throwable renegotiationThrowable = renegotiationError.get();
      if (renegotiationThrowable != null) {
        Throwable cause = renegotiationThrowable.getCause() != null
            ? renegotiationThrowable.getCause()
            : renegotiationThrowable;
        assertThat(cause instanceof SSLHandshakeException, is(true));
        assertThat(cause.getMessage() != null && cause.getMessage().contains("no_renegotiation"), is(true));
      }

    } finally {
      if (server != null) {
        server.disposeNow();
      }
    }
  }

  @Test
  @Issue("W-17849285")
  public void testTLSv1_3RenegotiationShouldNotBeAttempted() throws Exception {
    DisposableServer server = null;
    try {
      server = HttpServer.create()
          .port(serverPort.getNumber())
          .secure(spec -> {
            try {
              spec.sslContext(buildSslContext("TLSv1.3"));
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          })
          .doOnConnection(conn -> conn.addHandlerLast(new IdleStateHandler(0, 0, 30)))
          .route(routes -> routes
              .get("/test-tls-v1_3", (request, response) -> response
                  .header("Connection", "keep-alive")
                  .sendString(Mono.just("no renegotiation"))))
          .bindNow();

      String serverUrl = String.format("https://localhost:%d/test-tls-v1_3", serverPort.getNumber());

      HttpRequest httpRequest = HttpRequest.builder()
          .uri(serverUrl)
          .method("GET")
          .entity(new EmptyHttpEntity())
          .build();

      // As in the TLSv1.2 test, a normal request must first complete over TLSv1.3.
      HttpResponse response = httpClientUsingTLSv13.sendAsync(httpRequest).get();
      assertThat(response, is(notNullValue()));
      assertThat(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8),
          containsString("no renegotiation"));

      CountDownLatch latch = new CountDownLatch(1);
      AtomicReference<Throwable> renegotiationFailure = new AtomicReference<>();
      AtomicReference<SSLEngineResult.HandshakeStatus> status = new AtomicReference<>();

      // Unlike the TLSv1.2 test, this hook waits for the renegotiation future itself, recording
      // the engine's handshake status on success or the cause on failure, and counts down the
      // latch once the listener has finished.
      getHttpClient(getReactorNettyClient(httpClientUsingTLSv13))
          .doOnConnected(conn -> {
            try {
              Channel channel = conn.channel();
              ChannelPipeline pipeline = channel.pipeline();
              SslHandler sslHandler = pipeline.get(SslHandler.class);
              SSLEngine sslEngine = sslHandler.engine();
              sslHandler.renegotiate().addListener(renegotiateFuture -> {
                try {
                  if (renegotiateFuture.isSuccess()) {
                    status.set(sslEngine.getHandshakeStatus());
                  } else {
                    renegotiationFailure.set(renegotiateFuture.cause());
                  }
                } catch (Throwable t) {
                  renegotiationFailure.set(t);
                } finally {
                  latch.countDown();
                }
              });
            } catch (Throwable t) {
              // This path counts down directly because a throw here means the listener was never
              // attached and would never release the latch.
              renegotiationFailure.set(t);
              latch.countDown();
            }
          })
          .baseUrl(serverUrl)
          .get()
          .response()
          .doOnTerminate(latch::countDown)
          .subscribe();

      // Here the timeout is asserted, and any recorded failure is rethrown as an AssertionError so
      // the original cause stays visible.
      boolean completed = latch.await(10, TimeUnit.SECONDS);
      assertThat(completed, is(true));

      Throwable renegotiationThrowable = renegotiationFailure.get();
      if (renegotiationThrowable != null) {
        throw new AssertionError("Renegotiation assertion failed", renegotiationThrowable);
      }

      // After a successful renegotiate the engine must report NOT_HANDSHAKING and in particular
      // not NEED_UNWRAP, meaning it is not left waiting for handshake data from the server.
      assertThat(status.get(), is(not(NEED_UNWRAP)));
      assertThat(status.get(), is(NOT_HANDSHAKING));
    } finally {
      if (server != null) {
        server.disposeNow();
      }
    }
  }

  /**
   * Builds a server-side context that allows only the given protocol. Under FIPS it loads a
   * keystore through TlsContextFactory and wraps the resulting JDK SSLContext in a JdkSslContext
   * in server mode, with no client authentication and the identity cipher filter. Otherwise a new
   * self-signed certificate is generated on each call.
   */
  private SslContext buildSslContext(String protocol) throws Exception {
    if (FipsTestHelper.isFipsActive()) {
      TlsContextFactory tlsContextFactory = TlsContextFactory.builder()
          .keyStorePath(FipsTestHelper.keystorePath("serverKeystore"))
          .keyStorePassword("mulepassword")
          .keyAlias("muleserver")
          .keyPassword("mulepassword")
          .keyStoreType(FipsTestHelper.keystoreType())
          .build();
      return new JdkSslContext(tlsContextFactory.createSslContext(),
                               false, null, IdentityCipherSuiteFilter.INSTANCE,
                               null, ClientAuth.NONE, new String[] {protocol}, false);
    } else {
      SelfSignedCertificate cert = new SelfSignedCertificate();
      return SslContextBuilder.forServer(cert.certificate(), cert.privateKey())
          .protocols(protocol)
          .build();
    }
  }

  /**
   * Reads the private reactorNettyClient field by reflection; renaming the field makes
   * getDeclaredField throw NoSuchFieldException, which fails the test.
   */
  private ReactorNettyClient getReactorNettyClient(NettyHttpClient httpClient) throws Exception {
    Field field = NettyHttpClient.class.getDeclaredField("reactorNettyClient");
    field.setAccessible(true);
    return (ReactorNettyClient) field.get(httpClient);
  }

  /**
   * Reads the private httpClient field in the same way, giving the configured HttpClient so each
   * test can attach its own doOnConnected hook.
   */
  private HttpClient getHttpClient(ReactorNettyClient reactorNettyClient) throws Exception {
    Field field = ReactorNettyClient.class.getDeclaredField("httpClient");
    field.setAccessible(true);
    return (HttpClient) field.get(reactorNettyClient);
  }
}
