/*
 * Checks that the server serves TLS requests while the BouncyCastle security provider is
 * registered, using a JDK SSL context built from keystore and truststore settings through
 * TlsContextFactory. setup registers the provider and creates a fresh listener registry. Each test
 * then calls initiateServerWithSslContext itself, so the failure tests can pass a wrong keystore
 * or truststore password. tearDown removes the provider and stops and disposes the server only if
 * a test managed to create one.
 */
package org.mule.service.http.netty.impl.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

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
import java.security.cert.CertificateException;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.mule.service.http.netty.utils.TestHttp2RequestHandler;
import org.mule.service.http.netty.utils.client.TestSSLNettyClientWithBouncyCastle;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public class NettyHttpServerWithBouncyCastleTestCase extends AbstractMuleTestCase {

  @Rule
  public DynamicPort serverPort = new DynamicPort("serverPort");

  @Rule
  public TestSSLNettyClientWithBouncyCastle testClient = new TestSSLNettyClientWithBouncyCastle("localhost", serverPort.getNumber());

  /**
   * Stays null until initiateServerWithSslContext completes its build; when SSL context creation
   * throws, nothing is assigned, which is why tearDown checks for null.
   */
  private HttpServer serverWithSSLContext;
  private HttpListenerRegistry listenerRegistry;

  @Before
  public void setup() throws IOException, CertificateException, NoSuchAlgorithmException, CreateException, KeyManagementException {
    // The provider is added to the JVM-wide provider list, so it is removed again in tearDown to
    // keep it from affecting other test classes.
    java.security.Security.addProvider(new BouncyCastleProvider());
    listenerRegistry = new HttpListenerRegistry();
  }

  @After
  public void tearDown() {
    // "BC" is the name under which BouncyCastleProvider registers itself.
    java.security.Security.removeProvider("BC");
    if (serverWithSSLContext != null) {
      serverWithSSLContext.stop().dispose();
    }
  }

  /**
   * Builds, starts and registers handlers the same way as the plain TLS test class, with a header
   * section limit of 300; an exception from the SSL context creation propagates before any server
   * is built.
   */
  private void initiateServerWithSslContext(String keystorePath, String keystorePassword, String keyAlias, String truststorePath, String truststorePassword) throws NoSuchAlgorithmException, CreateException, KeyManagementException, IOException {
    SslContext serverSslContext = createSslContext(keystorePath, keystorePassword, keyAlias, truststorePath, truststorePassword);
    serverWithSSLContext =
        NettyHttpServer.builder().withServerAddress(new InetSocketAddress(serverPort.getNumber()))
            .withHttpListenerRegistry(listenerRegistry).withSslContext(serverSslContext)
            .withShutdownTimeout(() -> 5000L)
            .withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, true, 30000, 10000,
                                                                               serverSslContext, 300))
            .build();
    serverWithSSLContext.start();
    serverWithSSLContext.addRequestHandler("/path", new TestHttp2RequestHandler());
    serverWithSSLContext.addRequestHandler(Collections.singleton("GET"), "/only-get", new TestHttp2RequestHandler());
  }

  private SslContext createSslContext(String keystorePath, String keystorePassword, String keyAlias, String truststorePath,
                                      String truststorePassword)
      throws NoSuchAlgorithmException, KeyManagementException, CreateException {
    // The keystore password is also used as the key password for the given alias, and the
    // truststore is configured as insecure on the factory.
    TlsContextFactory tlsContextFactory =
        TlsContextFactory.builder().keyStorePath(keystorePath).keyStorePassword(keystorePassword)
            .keyAlias(keyAlias).keyPassword(keystorePassword).trustStorePath(truststorePath)
            .trustStorePassword(truststorePassword).insecureTrustStore(true).build();

    // Wraps the JDK SSLContext as a server-side Netty context; ALPN offers "h2" then "http/1.1",
    // the client is not asked for a certificate, and the null cipher list with
    // IdentityCipherSuiteFilter leaves the context's default ciphers in place.
    return new JdkSslContext(tlsContextFactory.createSslContext(), false, null, IdentityCipherSuiteFilter.INSTANCE,
                             new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                                                           ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                                                           ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                                                           new String[] {"h2", "http/1.1"}),
                             ClientAuth.NONE, null, false);
  }

  @Test
  @Issue("W-15631497")
  public void testSSLConnection() throws Exception {
    initiateServerWithSslContext("serverKeystore", "mulepassword", "muleserver", "trustStore", "mulepassword");
    String sslEndpoint = "/path";

    HttpResponse response = testClient.sendGet(sslEndpoint);

    assertThat("Expected response status code to be 200", response.getStatusCode(), is(200));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLRehandshake() throws Exception {
    initiateServerWithSslContext("serverKeystore", "mulepassword", "muleserver", "trustStore", "mulepassword");
    String sslEndpoint = "/path";

    HttpResponse initialResponse = testClient.sendGet(sslEndpoint);
    assertThat(initialResponse.getStatusCode(), is(200));

    testClient.reHandshake();

    HttpResponse rehandshakeResponse = testClient.sendGet(sslEndpoint);
    assertThat(rehandshakeResponse.getStatusCode(), is(200));
  }

  @Test
  @Issue("W-15631497")
  public void testSSLHandshakeFailureWhenKeystorePasswordIsIncorrect() {
    // Whichever step throws, the test requires its message to be exactly "Unable to initialise TLS
    // configuration".
    try {
      initiateServerWithSslContext("serverKeystore", "wrongpassword", "muleserver", "trustStore", "mulepassword");
      testClient.sendGet("/path");
    } catch (Exception e) {
      assertThat("Unable to initialise TLS configuration", is(e.getMessage()));
    }
  }

  @Test
  @Issue("W-15631497")
  public void testSSLHandshakeFailureWhenTrustStorePasswordIsIncorrect() {
    try {
      initiateServerWithSslContext("serverKeystore", "mulepassword", "muleserver", "trustStore", "wrongpassword");
      testClient.sendGet("/path");
    } catch (Exception e) {
      assertThat("Unable to initialise TLS configuration", is(e.getMessage()));
    }
  }
}
