/*
 * Builds and starts a NettyHttpServer in before(), with TLS from a self-signed certificate when
 * secure, and stops it in after(). Handlers are added through the running server, so
 * addRequestHandler works only between the two, and each returned manager is kept so
 * removeAllHandlers can dispose them all at once.
 */
package org.mule.service.http.test.netty.utils.server;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.rules.ExternalResource;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

/**
 * Runs one of this project's {@link NettyHttpServer}s for a test, serving the handlers the test adds; any other path gets a
 * 404.
 */
public class TestHttpServer extends ExternalResource {

  private static final String SERVER_NAME = "test-http-server";
  /**
   * Both timeouts only go to the channel initializer; their units and the meaning of zero are up
   * to it.
   */
  private static final int CONNECTION_IDLE_TIMEOUT = 30000;
  private static final long NO_READ_TIMEOUT = 0;

  private final String host;
  private final int port;
  private final boolean secure;
  /**
   * Copy-on-write, so the iteration in removeAllHandlers sees a stable snapshot even if handlers
   * are added meanwhile.
   */
  private final List<RequestHandlerManager> handlers = new CopyOnWriteArrayList<>();

  private ExecutorService handlersExecutor;
  private NettyHttpServer server;

  /**
   * @param secure whether the server speaks TLS, with a self-signed certificate
   */
  public TestHttpServer(String host, int port, boolean secure) {
    this.host = host;
    this.port = port;
    this.secure = secure;
  }

  @Override
  protected void before() throws Exception {
    // Stays null when not secure; the same value goes to both the channel initializer and the
    // builder.
    SslContext sslContext = null;
    if (secure) {
      SelfSignedCertificate certificate = new SelfSignedCertificate();
      sslContext = SslContextBuilder.forServer(certificate.certificate(), certificate.privateKey()).build();
    }
    // Created on each start, passed to the initializer, and shut down only after the server stops.
    handlersExecutor = Executors.newCachedThreadPool();
    // One registry shared by the server and by the initializer of its accepted connections.
    HttpListenerRegistry registry = new HttpListenerRegistry();
    server = NettyHttpServer.builder()
        .withName(SERVER_NAME)
        .withServerAddress(new InetSocketAddress(host, port))
        .withHttpListenerRegistry(registry)
        .withShutdownTimeout(() -> 5000L)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(registry, SERVER_NAME, true,
                                                                           CONNECTION_IDLE_TIMEOUT, NO_READ_TIMEOUT,
                                                                           sslContext, handlersExecutor))
        .withSslContext(sslContext)
        .build();
    server.start();
  }

  @Override
  protected void after() {
    // The server is stopped and disposed before its handler executor is shut down.
    server.stop().dispose();
    handlersExecutor.shutdownNow();
  }

  /**
   * Serves {@code path}, whatever the method, with {@code handler}.
   */
  public RequestHandlerManager addRequestHandler(String path, RequestHandler handler) {
    RequestHandlerManager manager = server.addRequestHandler(path, handler);
    handlers.add(manager);
    return manager;
  }

  /**
   * Drops every handler added so far: their paths get a 404 until handlers are added again.
   */
  public void removeAllHandlers() {
    // Each manager is disposed, then the list is cleared so a later call doesn't dispose them
    // again.
    handlers.forEach(RequestHandlerManager::dispose);
    handlers.clear();
  }
}
