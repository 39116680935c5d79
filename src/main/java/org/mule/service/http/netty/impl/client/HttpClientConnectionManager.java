package org.mule.service.http.netty.impl.client;

import static io.netty.handler.ssl.ApplicationProtocolNames.HTTP_2;
import static org.mule.runtime.api.scheduler.SchedulerConfig.config;

import io.netty.handler.ssl.SslContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.service.http.netty.impl.util.SslContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the HTTP clients of the service, one per name, and owns the event loops they share. Once initialised, the
 * clients run on event loops whose threads come from the service's {@link SchedulerService}; before that, on the
 * default ones of Reactor Netty.
 */
public class HttpClientConnectionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientConnectionManager.class);

  /**
   * One selector loop per available processor, for example 8 on an 8-core host.
   */
  private static final int SELECTORS_COUNT = Runtime.getRuntime().availableProcessors();
  private static final int DNS_LOOPS_COUNT = 1;

  private final SchedulerService schedulerService;
  private final Map<String, HttpClient> clients = new ConcurrentHashMap<>();

  private SharedClientEventLoopGroups eventLoopGroups;

  public HttpClientConnectionManager(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  /**
   * Sets up the event loop groups the clients share. Their threads are taken from the scheduler service only when a
   * client first needs them.
   */
  public synchronized void initialise() throws InitialisationException {
    // A second call keeps the groups already made. The suppliers are only called when a client
    // first needs threads.
    if (eventLoopGroups == null) {
      eventLoopGroups = new SharedClientEventLoopGroups(
          () -> schedulerService.customScheduler(config().withName("http.client.selectors")
              .withMaxConcurrentTasks(SELECTORS_COUNT), SELECTORS_COUNT),
          SELECTORS_COUNT,
          () -> schedulerService.customScheduler(config().withName("http.client.dns")
              .withMaxConcurrentTasks(DNS_LOOPS_COUNT), DNS_LOOPS_COUNT),
          DNS_LOOPS_COUNT);
    }
  }

  /**
   * Stops the clients made here and shuts the shared event loops down.
   */
  public synchronized void dispose() {
    // Clients are stopped before the loops they run on. After this, clients made without a new
    // initialise use the default loops.
    clients.values().forEach(HttpClient::stop);
    clients.clear();
    if (eventLoopGroups != null) {
      eventLoopGroups.dispose();
      eventLoopGroups = null;
    }
  }

  /**
   * @return the client called {@code name}, made from the configuration of {@code configurationSupplier} the first time
   *         that name is asked for.
   */
  public HttpClient getOrCreateClient(String name, Supplier<HttpClientConfiguration> configurationSupplier) {
    if (name == null) {
      throw new IllegalArgumentException("Client name can't be null");
    }
    // The supplier is called only for a new name; a later call with that name gets the existing
    // client and ignores its configuration. If creation throws, no entry is kept.
    return clients.computeIfAbsent(name, clientName -> createClient(clientName, configurationSupplier.get()));
  }

  private HttpClient createClient(String name, HttpClientConfiguration configuration) {
    if (configuration == null) {
      throw new MuleRuntimeException(new IllegalArgumentException("Client configuration can't be null"));
    }
    LOGGER.debug("Creating HTTP client '{}'", name);
    // HTTP/2 is on only when its configuration is present and enabled.
    boolean http2 = configuration.getHttp2ProtocolConfig() != null && configuration.getHttp2ProtocolConfig().isEnabled();
    return NettyHttpClient.builder()
        .withName(name)
        .withEventLoopGroups(eventLoopGroups)
        .withConnectionIdleTimeout(configuration.getConnectionIdleTimeout())
        .withUsingPersistentConnections(configuration.isUsePersistentConnections())
        .withMaxConnections(configuration.getMaxConnections())
        .withResponseStreamingEnabled(configuration.isStreaming())
        .withProxyConfig(configuration.getProxyConfig())
        .withHttp2(http2)
        .withSslContext(sslContext(configuration.getTlsContextFactory(), http2))
        .build();
  }

  /**
   * With HTTP/2 on, the context asks for it with ALPN.
   */
  private static SslContext sslContext(TlsContextFactory tlsContextFactory, boolean http2) {
    // No TLS factory means plain connections only.
    if (tlsContextFactory == null) {
      return null;
    }
    try {
      return SslContexts.sslContext(tlsContextFactory, true, http2 ? List.of(HTTP_2) : List.of());
    } catch (Exception e) {
      // Wrapped as unchecked so it can leave the computeIfAbsent mapping function.
      throw new MuleRuntimeException(e);
    }
  }
}
