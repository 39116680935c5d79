/*
 * Tests the Netty HTTP server with TLS material loaded through TlsContextFactory while the
 * BouncyCastle security provider is installed. Setup only registers the provider and creates a
 * listener registry. Each test then calls initiateServerWithSslContext with its own keystore and
 * truststore settings, which builds the SSL context, starts the server and adds the handlers. The
 * BouncyCastle client rule sends the requests. Teardown removes the provider and stops the server
 * only if one was built.
 */
package org.mule.service.http.test.netty.impl.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mule.service.http.netty.impl.server.NettyHttpServer.builder;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;
import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.test.common.AbstractHttpTestCase;
import org.mule.service.http.test.netty.tck.ExecutorRule;
import org.mule.service.http.test.netty.utils.TestHttp2RequestHandler;
import org.mule.service.http.test.netty.utils.client.TestSSLNettyClientWithBouncyCastle;
import org.mule.tck.junit4.rule.DynamicPort;

public class NettyHttpServerWithBouncyCastleTestCase extends AbstractHttpTestCase {

  /**
   * Shared by every test in the class; it is used only by the server's channel initializer, since
   * this client takes no executor.
   */
  @ClassRule
  public static ExecutorRule executorRule = new ExecutorRule();

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  @Rule
  public TestSSLNettyClientWithBouncyCastle testClient =
      new TestSSLNettyClientWithBouncyCastle("localhost", serverPort.getNumber());

  private HttpServer serverWithSSLContext;
  private HttpListenerRegistry listenerRegistry;

  @Before
  public void setup() {
    // Added before each test and removed in tearDown under its registered name "BC", so the
    // provider list is restored between tests.
    Security.addProvider(new BouncyCastleProvider());
    listenerRegistry = new HttpListenerRegistry();
  }

  @After
  public void tearDown() {
    Security.removeProvider("BC");
    // Null when initiateServerWithSslContext failed before assigning the server, as the
    // wrong-password tests expect; then there is nothing to stop.
    if (serverWithSSLContext != null) {
      serverWithSSLContext.stop().dispose();
    }
  }

  /**
   * Creates the SSL context first, so a bad password throws before any server is built. It then
   * builds the server with a header limit of 300, starts it, and registers "/path" and "/only-get"
   * as the main server test does.
   */
  private void initiateServerWithSslContext(String keystorePath, String keystorePassword,
                                            String keyAlias, String truststorePath,
                                            String truststorePassword)
      throws NoSuchAlgorithmException, CreateException, KeyManagementException, IOException {
    SslContext serverSslContext = createSslContext(keystorePath, keystorePassword, keyAlias, truststorePath, truststorePassword);
    serverWithSSLContext = builder().withName("test-server").withServerAddress(new InetSocketAddress(serverPort.getNumber()))
        .withHttpListenerRegistry(listenerRegistry)
        .withSslContext(serverSslContext)
        .withShutdownTimeout(() -> 5000L)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, "test-server", true, 30000, 10000L,
                                                                           serverSslContext, 300, executorRule.getExecutor()))
        .build();
    serverWithSSLContext.start();
    serverWithSSLContext.addRequestHandler("/path", new TestHttp2RequestHandler());
    serverWithSSLContext.addRequestHandler(Collections.singleton("GET"), "/only-get", new TestHttp2RequestHandler());
  }

  private SslContext createSslContext(String keystorePath, String keystorePassword, String keyAlias,
                                      String truststorePath, String truststorePassword)
      throws NoSuchAlgorithmException, KeyManagementException, CreateException {
    // The keystore password is reused as the key password. insecureTrustStore(true) is set on the
    // truststore side.
    TlsContextFactory tlsContextFactory = TlsContextFactory.builder()
        .keyStorePath(keystorePath)
        .keyStorePassword(keystorePassword)
        .keyAlias(keyAlias)
        .keyPassword(keystorePassword)
        .trustStorePath(truststorePath)
        .trustStorePassword(truststorePassword)
        .insecureTrustStore(true)
        .build();
    // Wraps the JSSE context as a server-side Netty context (client flag false) with default
    // ciphers unfiltered. ALPN offers "h2" before "http/1.1", client authentication is off, and
    // the first write is not sent in plain text.
    return new JdkSslContext(
                             tlsContextFactory.createSslContext(),
                             false,
                             null,
                             IdentityCipherSuiteFilter.INSTANCE,
                             new ApplicationProtocolConfig(
                                                           ApplicationProtocolConfig.Protocol.ALPN,
                                                           ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                                                           ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                                                           "h2", "http/1.1"),
                             ClientAuth.NONE, null, false);
  }

  @Test
  @Issue("W-15631497")
  public void testSSLConnection() throws Exception {
    initiateServerWithSslContext("serverKeystore", "mulepassword", "muleserver", "trustStore", "mulepassword");
    String sslEndpoint = "/path";

    HttpResponse response = testClient.sendGet(sslEndpoint);

    // Status is compared with the literal 200 instead of an HttpStatus constant.
    assertThat("Expected response status code to be 200", response.getStatusCode(), is(200));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLRehandshake() throws Exception {
    initiateServerWithSslContext("serverKeystore", "mulepassword", "muleserver", "trustStore", "mulepassword");
    String sslEndpoint = "/path";

    HttpResponse initialResponse = testClient.sendGet(sslEndpoint);
    // The first request sets up the TLS session that reHandshake then renegotiates.
    assertThat(initialResponse.getStatusCode(), is(200));

    // Trigger a re-handshake on the client side
    testClient.reHandshake();

    // Send another request to validate connection after re-handshake
    HttpResponse rehandshakeResponse = testClient.sendGet(sslEndpoint);
    assertThat(rehandshakeResponse.getStatusCode(), is(200));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLHandshakeFailureWhenKeystorePasswordIsIncorrect() {
    // Building the SSL context with the wrong keystore password is expected to throw, so sendGet
    // is not expected to be reached.
    try {
      // Use an invalid keystore password
      initiateServerWithSslContext("serverKeystore", "wrongpassword", "muleserver", "trustStore", "mulepassword");
      testClient.sendGet("/path");
    } catch (Exception e) {
      // The caught exception's message must equal this exact text; the same message is expected
      // for the truststore case below.
      assertThat("Unable to initialise TLS configuration", is(e.getMessage()));
    }
  }

  @Test
  @Issue("W-15631497")
  public void testSSLHandshakeFailureWhenTrustStorePasswordIsIncorrect() {
    // Here the keystore password is correct and only the truststore password is wrong.
    try {
      // Use an invalid truststore password
      initiateServerWithSslContext("serverKeystore", "mulepassword", "muleserver", "trustStore", "wrongpassword");
      testClient.sendGet("/path");
    } catch (Exception e) {
      assertThat("Unable to initialise TLS configuration", is(e.getMessage()));
    }
  }
}
