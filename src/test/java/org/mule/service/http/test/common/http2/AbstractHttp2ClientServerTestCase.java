package org.mule.service.http.test.common.http2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.tck.junit5.DynamicPort;

/**
 * Base of the tests of a client and a server, both made by the service with HTTP/2 on: before each test the server is
 * started on localhost and a free port, and the client; after it, both are stopped.
 */
public abstract class AbstractHttp2ClientServerTestCase extends AbstractHttpServiceTestCase {

  @DynamicPort(systemProperty = "port")
  protected Integer port;

  protected HttpServer server;
  protected HttpClient client;

  public AbstractHttp2ClientServerTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setUpClientAndServer() throws Exception {
    // Needs service, which the superclass @BeforeEach has already created and started.
    server = service.getServerFactory().create(new HttpServerConfiguration.Builder()
        .setHost("localhost")
        .setPort(port)
        .setName(getClass().getSimpleName())
        .setHttp2Config(new Http2ProtocolConfig(true))
        .build());
    server.start();
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder()
        .setName(getClass().getSimpleName())
        .setHttp2Config(new Http2ProtocolConfig(true))
        .build());
    client.start();
  }

  @AfterEach
  void tearDownClientAndServer() {
    // The client is stopped before the server. Either may be null when setup failed part way.
    if (client != null) {
      client.stop();
    }
    if (server != null) {
      server.stop().dispose();
    }
  }

  /**
   * @return the URL of {@code path} on {@code server}.
   */
  protected String urlForPath(HttpServer server, String path) {
    // The scheme follows the server's protocol, and the host matches the "localhost" the server
    // binds to.
    return server.getProtocol().getScheme() + "://localhost:" + port + path;
  }
}
