/*
 * Creates the servers, clients and entity factory of the HTTP service and owns the resources they
 * share. start() makes one IO scheduler for every server created afterwards and initialises the
 * client connection manager; stop() disposes the manager and stops that scheduler. Each server
 * gets its own listener registry, which is shared between the server, where handlers are added,
 * and its connection initializer. A created server isn't bound yet: creation resolves the host and
 * builds the TLS context, and nothing listens until the server's own start().
 */
package org.mule.service.http.netty.impl.service;

import static org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer.DEFAULT_MAX_HEADER_SECTION_SIZE;
import static org.mule.service.http.netty.impl.util.SslContexts.sslContext;

import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.SslContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.domain.entity.EntityFactory;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.runtime.http.api.server.ServerCreationException;
import org.mule.service.http.netty.impl.client.HttpClientConnectionManager;
import org.mule.service.http.netty.impl.message.content.NettyEntityFactory;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

/**
 * The {@link HttpService} on Netty: it creates the servers, the clients and the entities of the host's HTTP traffic.
 */
public class NettyHttpServiceImplementation implements HttpService {

  /**
   * The same for every server; it is handed over as a supplier that the server reads each time it
   * stops.
   */
  private static final long SERVER_SHUTDOWN_TIMEOUT_MILLIS = 5000L;

  private final SchedulerService schedulerService;
  private final EntityFactory entityFactory = new NettyEntityFactory();
  private final HttpClientConnectionManager clientConnectionManager;
  /**
   * Guarded by this; null before start() and after stop(), which is the state createServer checks.
   */
  private Scheduler serverIoScheduler;

  public NettyHttpServiceImplementation(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
    this.clientConnectionManager = new HttpClientConnectionManager(schedulerService);
  }

  @Override
  public String getName() {
    return "HTTP Service using Netty";
  }

  @Override
  public synchronized void start() throws Exception {
    // Servers created before a stop() keep their reference to this scheduler after stop() clears
    // the field.
    serverIoScheduler = schedulerService.customScheduler(SchedulerConfig.config().withName("http-server-io"),
                                                         Integer.MAX_VALUE);
    clientConnectionManager.initialise();
  }

  @Override
  public synchronized void stop() throws Exception {
    clientConnectionManager.dispose();
    if (serverIoScheduler != null) {
      serverIoScheduler.stop();
      serverIoScheduler = null;
    }
  }

  @Override
  public HttpServerFactory getServerFactory() {
    // Each call of the factory builds a new server with its own registry.
    return this::createServer;
  }

  private HttpServer createServer(HttpServerConfiguration configuration) throws ServerCreationException {
    String name = configuration.getName();
    InetSocketAddress address;
    try {
      // The host name is resolved here, once, so an unknown host fails the creation rather than
      // the later bind.
      address = new InetSocketAddress(InetAddress.getByName(configuration.getHost()), configuration.getPort());
    } catch (UnknownHostException e) {
      throw new ServerCreationException("Could not resolve the host of server " + name + ": " + configuration.getHost(), e);
    }
    boolean http1 = configuration.getHttp1Config().isEnabled();
    boolean http2 = configuration.getHttp2Config().isEnabled();
    SslContext sslContext = null;
    // Without a TLS context factory the context stays null, and the server reports plain HTTP.
    if (configuration.getTlsContextFactory() != null) {
      try {
        sslContext = serverSslContext(configuration.getTlsContextFactory(), http1, http2);
      } catch (GeneralSecurityException e) {
        throw new ServerCreationException("Could not create the TLS context of server " + name, e);
      }
    }
    Scheduler ioScheduler;
    // Read under the same lock as start() and stop(), so the field is seen as either of them last
    // left it.
    synchronized (this) {
      if (serverIoScheduler == null) {
        throw new IllegalStateException("The service must be started before it creates servers");
      }
      ioScheduler = serverIoScheduler;
    }
    // The same registry goes to the server and to the initializer, so handlers added through the
    // server are the ones its connections route to.
    HttpListenerRegistry registry = new HttpListenerRegistry();
    return NettyHttpServer.builder()
        .withName(name)
        .withServerAddress(address)
        .withHttpListenerRegistry(registry)
        .withSslContext(sslContext)
        .withShutdownTimeout(() -> SERVER_SHUTDOWN_TIMEOUT_MILLIS)
        .withClientChannelHandler(new AcceptedConnectionChannelInitializer(registry, name, true,
                                                                           configuration.getConnectionIdleTimeout(),
                                                                           configuration.getReadTimeout(), sslContext,
                                                                           DEFAULT_MAX_HEADER_SECTION_SIZE, http1, http2,
                                                                           ioScheduler))
        .build();
  }

  /**
   * With HTTP/2 on, the context offers it with ALPN (before HTTP/1.1, when that is on too).
   */
  private static SslContext serverSslContext(TlsContextFactory tlsContextFactory, boolean http1, boolean http2)
      throws GeneralSecurityException {
    // HTTP/2 alone gives [h2], both protocols give [h2, http/1.1], and HTTP/2 off gives an empty
    // list.
    List<String> alpnProtocols = !http2 ? List.of()
        : http1 ? List.of(ApplicationProtocolNames.HTTP_2, ApplicationProtocolNames.HTTP_1_1)
        : List.of(ApplicationProtocolNames.HTTP_2);
    return sslContext(tlsContextFactory, false, alpnProtocols);
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return configuration -> clientConnectionManager.getOrCreateClient(configuration.getName(), () -> configuration);
  }

  @Override
  public EntityFactory getEntityFactory() {
    // One factory per service instance, shared by every caller.
    return entityFactory;
  }
}
