/*
 * JUnit rule that builds and starts a Netty-based HTTP server before each test, then stops and
 * disposes it afterwards. TLS with ALPN (h2, then http/1.1) is used when requested. Request
 * handlers go into a listener registry that is shared with the server and its connection
 * initializer, keyed by the started server instance. So addRequestHandler and removeAllHandlers
 * only make sense after before() has run.
 */
package org.mule.service.http.netty.utils.server;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.junit.rules.ExternalResource;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.MethodRequestMatcher;
import org.mule.runtime.http.api.server.PathAndMethodRequestMatcher;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class TestHttp2Server extends ExternalResource {

  private final String host;
  private final int port;
  private final boolean useSsl;
  /**
   * One registry instance is handed to the builder, the channel initializer and handler
   * registration, so handlers added later reach connections already being accepted.
   */
  private final HttpListenerRegistry httpListenerRegistry;
  /**
   * Null until before() runs; the registry methods below use it as their key.
   */
  private HttpServer httpServer;

  public TestHttp2Server(String host, int port, boolean useSsl) {
    this.host = host;
    this.port = port;
    this.useSsl = useSsl;
    httpListenerRegistry = new HttpListenerRegistry();
  }

  @Override
  protected void before() throws Throwable {
    // Null when useSsl is false; the same context is given to both the builder and the connection
    // initializer.
    final SslContext sslContext = createSslContext();
    httpServer = NettyHttpServer.builder().withSslContext(sslContext)
        .withServerAddress(new InetSocketAddress(host, port))
        .withHttpListenerRegistry(httpListenerRegistry)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(httpListenerRegistry, true, 30000, sslContext))
        .build();
    // The server is built first and only then started, so its registry and handler are fully wired
    // before connections arrive.
    httpServer.start();
  }

  @Override
  protected void after() {
    // Stops the server and then disposes the returned instance to release its resources.
    httpServer.stop().dispose();
  }

  public SslContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException, CreateException {
    // A null context means the server runs plain HTTP.
    if (!useSsl) {
      return null;
    }
    final TlsContextFactory tlsContextFactory = TlsContextFactory.builder()
        .enabledCipherSuites("TLS_SOMETHING")
        .enabledProtocols("TLSv1.1")
        .keyStorePath("serverKeystore")
        .keyStorePassword("mulepassword")
        .keyAlias("muleserver")
        .keyPassword("mulepassword")
        .keyStoreAlgorithm("PKIX")
        .trustStorePath("trustStore")
        .trustStorePassword("mulepassword")
        .trustStoreType("jceks")
        .insecureTrustStore(true)
        .build();
    // The JDK context is wrapped as a server-side context with ALPN offering h2 before http/1.1,
    // and no client certificate is required.
    return new JdkSslContext(tlsContextFactory.createSslContext(), false, null, IdentityCipherSuiteFilter.INSTANCE,
                             new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN, ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                                                           ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "h2", "http/1.1"),
                             ClientAuth.NONE, null, false);
  }

  public RequestHandlerManager addRequestHandler(String path, RequestHandler requestHandler) {
    // The matcher accepts every HTTP method, so only the path decides routing.
    return httpListenerRegistry.addRequestHandler(httpServer, requestHandler, PathAndMethodRequestMatcher.builder()
        .methodRequestMatcher(MethodRequestMatcher.acceptAll())
        .path(path)
        .build());
  }

  public void removeAllHandlers() {
    // Drops every handler that was registered against this server instance.
    httpListenerRegistry.removeHandlersFor(httpServer);
  }

}
