package org.mule.service.http.test.common.server;

import org.junit.jupiter.api.AfterEach;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.tck.junit5.DynamicPort;

/**
 * Base of the tests of a server made by the service's server factory on localhost and a free port. Subclasses call
 * {@link #setUpServer()}; the server is stopped and disposed after each test.
 */
public abstract class AbstractHttpServerTestCase extends AbstractHttpServiceTestCase {

  @DynamicPort(systemProperty = "port")
  protected Integer port;

  protected HttpServer server;

  public AbstractHttpServerTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  /**
   * Creates the server, configured by {@link #configureServer(HttpServerConfiguration.Builder)}, and starts it.
   */
  protected void setUpServer() throws Exception {
    // configureServer gets the builder with host, port and name already set, so an override can
    // replace them.
    server = service.getServerFactory()
        .create(configureServer(new HttpServerConfiguration.Builder()
            .setHost("localhost")
            .setPort(port)
            .setName(getServerName()))
            .build());
    server.start();
  }

  @AfterEach
  void tearDownServer() {
    // The server is null when setUpServer was never called or failed before assigning it.
    if (server != null) {
      server.stop().dispose();
    }
  }

  protected abstract String getServerName();

  /**
   * Lets a subclass change the server configuration; returns it as is by default.
   */
  protected HttpServerConfiguration.Builder configureServer(HttpServerConfiguration.Builder builder) {
    return builder;
  }

  /**
   * @return the URL of {@code path} on the server.
   */
  protected String urlForPath(String path) {
    // Always plain http on localhost, whatever configureServer changed.
    return "http://localhost:" + port + path;
  }
}
