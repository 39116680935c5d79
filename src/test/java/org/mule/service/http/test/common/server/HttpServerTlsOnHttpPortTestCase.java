/*
 * Checks that the plaintext HTTP server handles a TLS handshake sent to its port: the client
 * handshake must fail quickly, the server must keep accepting connections, and a registered
 * handler must not see the TLS bytes. Before each test, setUpServer prepares the server and port.
 * Each test opens client sockets built from createTrustAllSslContext and expects the handshake to
 * throw an IOException. Some tests first call registerOkHandler, whose counter is checked after
 * the sockets close: zero after a TLS attempt, one after a later plain GET.
 */
package org.mule.service.http.test.common.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Feature("HTTP Security")
@Story("Input Validation")
@Issue("W-22547971")
public class HttpServerTlsOnHttpPortTestCase extends AbstractHttpServerTestCase {

  /**
   * Records each failed handshake's duration and message at warn level, so the timing shows in the
   * test output.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerTlsOnHttpPortTestCase.class);

  @Override
  protected String getServerName() {
    return "tls-on-http-port-test";
  }

  /**
   * The service name is passed straight to the superclass, which selects the HTTP service
   * implementation being tested.
   */
  public HttpServerTlsOnHttpPortTestCase(final String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void startServer() throws Exception {
    // Runs before every test, so the server and port exist before a handler is registered or a
    // socket opens.
    setUpServer();
  }

  /**
   * Sends a TLS ClientHello to the plaintext HTTP port. The server should close the connection promptly.
   */
  @Test
  void tlsClientHelloToHttpPortClosesConnectionPromptly() throws Exception {
    SSLContext sslContext = createTrustAllSslContext();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", port.intValue())) {
      // The 5000 ms read timeout is longer than the 2000 ms limit, so a server that never answers
      // ends the handshake with a timeout after about 5000 ms. That fails the assertion instead of
      // hanging the test.
      sslSocket.setSoTimeout(5000);

      long start = System.currentTimeMillis();
      // Any IOException passes, whether it is an SSL error, a reset connection or a read timeout.
      IOException thrown = assertThrows(IOException.class, sslSocket::startHandshake);
      long elapsed = System.currentTimeMillis() - start;

      LOGGER.warn("[TLS-on-HTTP] TLS handshake failed in {}ms: {}", elapsed, thrown.getMessage());

      // For example, a close after 40 ms passes, while a timeout at 5000 ms fails.
      assertThat("Server must reject TLS within 2 seconds (stuck in loop otherwise)", elapsed < 2000, is(true));
    }
  }

  /**
   * After a TLS connection attempt, verify the server still accepts TCP connections.
   */
  @Test
  void serverStillAcceptsConnectionsAfterTlsAttempt() throws Exception {
    SSLContext sslContext = createTrustAllSslContext();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", port.intValue())) {
      // This timeout only bounds the wait, because the handshake's duration is not asserted here.
      sslSocket.setSoTimeout(2000);
      assertThrows(IOException.class, sslSocket::startHandshake);
    }

    // The Socket constructor throws if the connection is refused, so reaching the assertion means
    // the server accepted a new connection.
    try (Socket plainSocket = new Socket("localhost", port.intValue())) {
      plainSocket.setSoTimeout(5000);
      assertThat("Server should still accept TCP connections after TLS attempt", plainSocket.isConnected(), is(true));
    }
  }

  /**
   * A TLS ClientHello sent to the plaintext port must be rejected promptly even when a listener is
   * registered, and the registered handler must not be invoked.
   */
  @Test
  @Issue("W-22730604")
  void tlsClientHelloWithListenerRegisteredClosesConnectionPromptly() throws Exception {
    // The handler is registered before the TLS attempt, so a listener is present when the
    // malformed bytes arrive.
    AtomicInteger handlerInvocations = registerOkHandler();

    SSLContext sslContext = createTrustAllSslContext();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", port.intValue())) {
      sslSocket.setSoTimeout(5000);

      long start = System.currentTimeMillis();
      IOException thrown = assertThrows(IOException.class, sslSocket::startHandshake);
      long elapsed = System.currentTimeMillis() - start;

      LOGGER.warn("[TLS-on-HTTP][with-listener] TLS handshake failed in {}ms: {}", elapsed, thrown.getMessage());

      // The lessThan matcher puts the actual elapsed value in the failure message.
      assertThat("Server must reject TLS within 2 seconds even when a listener is registered", elapsed,
                 lessThan(2000L));
    }

    // The counter is read only after the TLS socket has closed.
    assertThat("Handler must not be invoked with malformed TLS bytes", handlerInvocations.get(), is(0));
  }

  /**
   * With a listener registered, after a TLS connection attempt the server must still accept
   * TCP connections.
   */
  @Test
  @Issue("W-22730604")
  void serverStillAcceptsConnectionsAfterTlsAttemptWithListenerRegistered() throws Exception {
    registerOkHandler();

    SSLContext sslContext = createTrustAllSslContext();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", port.intValue())) {
      sslSocket.setSoTimeout(2000);
      assertThrows(IOException.class, sslSocket::startHandshake);
    }

    try (Socket plainSocket = new Socket("localhost", port.intValue())) {
      plainSocket.setSoTimeout(5000);
      assertThat("Server should still accept TCP connections after TLS attempt", plainSocket.isConnected(), is(true));
    }
  }

  /**
   * With a listener registered, a valid plain HTTP request sent after an attempted TLS connection must
   * still be accepted and responded to.
   */
  @Test
  @Issue("W-22730604")
  void validHttpRequestStillSucceedsAfterTlsAttemptWithListenerRegistered() throws Exception {
    AtomicInteger handlerInvocations = registerOkHandler();

    SSLContext sslContext = createTrustAllSslContext();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    // First: a malformed TLS attempt that must be rejected and closed.
    try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", port.intValue())) {
      sslSocket.setSoTimeout(2000);
      assertThrows(IOException.class, sslSocket::startHandshake);
    }

    // Then: a normal HTTP request on a new connection must still get a 200 response.
    try (Socket plainSocket = new Socket("localhost", port.intValue())) {
      plainSocket.setSoTimeout(5000);
      OutputStream out = plainSocket.getOutputStream();
      // The request carries the Host header that HTTP/1.1 requires. It also sends Connection:
      // close, so the server may close the connection after responding.
      out.write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
          .getBytes(StandardCharsets.UTF_8));
      out.flush();

      byte[] buffer = new byte[1024];
      // A single read of up to 1024 bytes must hold the status line. If the server closes first,
      // read returns -1 and fails the greaterThan(0) check.
      int read = plainSocket.getInputStream().read(buffer);
      assertThat("Server should respond to valid HTTP requests after the TLS attempt", read,
                 greaterThan(0));
      assertThat(new String(buffer, 0, read, StandardCharsets.UTF_8), containsString("HTTP/1.1 200"));
    }

    // The failed TLS attempt adds 0 and the GET adds 1, giving exactly 1.
    assertThat("Handler must be invoked exactly once for the valid request", handlerInvocations.get(), is(1));
  }

  // ----- helpers -----

  /** Registers the default "/" handler that counts invocations and responds 200. */
  private AtomicInteger registerOkHandler() {
    // An atomic counter is used because the handler can run on a server thread while the test
    // thread reads the count.
    AtomicInteger handlerInvocations = new AtomicInteger();
    server.addRequestHandler("/", (HttpRequestContext requestContext,
                                   HttpResponseReadyCallback callback) -> {
      handlerInvocations.incrementAndGet();
      // The response has status 200 and no entity.
      callback.responseReady(HttpResponse.builder()
          .statusCode(200)
          .build(),
                             new AbstractHttpServiceTestCase.IgnoreResponseStatusCallback());
    });
    return handlerInvocations;
  }

  /** Creates an SSL context that trusts any certificate, with the TLS version not constrained. */
  protected static SSLContext createTrustAllSslContext() throws Exception {
    // Both check methods return without throwing, so the client accepts whatever certificate chain
    // is offered. A certificate is irrelevant here because the handshake never completes.
    X509TrustManager trustAllManager = new X509TrustManager() {

      @Override
      public void checkClientTrusted(X509Certificate[] certs, String authType) {}

      @Override
      public void checkServerTrusted(X509Certificate[] certs, String authType) {}

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };

    SSLContext sslContext = SSLContext.getInstance("TLS");
    // With null key managers the client presents no certificate, and a null SecureRandom makes
    // JSSE use its default source.
    sslContext.init(null, new TrustManager[] {trustAllManager}, null);
    return sslContext;
  }
}
