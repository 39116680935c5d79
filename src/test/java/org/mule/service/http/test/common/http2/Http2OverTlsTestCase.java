/*
 * Checks which protocol a TLS server with HTTP/2 on agrees with each kind of client. The setup
 * starts one server whose /protocol handler answers with the name of the protocol the request came
 * in on. Each test builds its own client with HTTP/2 on or off, sends one HTTPS request and
 * compares the body with the expected name. The client is kept in a field so that teardown can
 * stop it.
 */
package org.mule.service.http.test.common.http2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.tck.junit5.DynamicPort;

/**
 * A TLS server made by the service with HTTP/2 on serves clients of either protocol, as ALPN chooses it.
 */
public class Http2OverTlsTestCase extends AbstractHttpServiceTestCase {

  @DynamicPort(systemProperty = "port")
  Integer port;

  private HttpServer server;
  private HttpClient client;

  public Http2OverTlsTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setUp() throws Exception {
    // The server presents the key from the serverKeystore store; the client built in
    // protocolSeenBy sets insecureTrustStore and has no trust store of its own.
    server = service.getServerFactory().create(new HttpServerConfiguration.Builder()
        .setHost("localhost")
        .setPort(port)
        .setName("tls")
        .setTlsContextFactory(TlsContextFactory.builder().keyStorePath("serverKeystore").keyStorePassword("mulepassword")
            .keyPassword("mulepassword").build())
        .setHttp2Config(new Http2ProtocolConfig(true))
        .build());
    // The body is the enum name of the request's protocol, such as HTTP_2 or HTTP_1_1; how the
    // response send ends is ignored.
    server.addRequestHandler("/protocol", (context, callback) -> callback.responseReady(HttpResponse.builder()
        .entity(new StringHttpEntity(context.getRequest().getProtocol().name())).build(),
                                                                                   new IgnoreResponseStatusCallback()));
    server.start();
  }

  @AfterEach
  void tearDown() {
    if (client != null) {
      client.stop();
    }
    // The server is always created in setUp, so it needs no null check, while the client exists
    // only once a test has called protocolSeenBy.
    server.stop().dispose();
  }

  @Test
  void http2ClientGetsHttp2() throws Exception {
    assertThat(protocolSeenBy(new Http2ProtocolConfig(true)), is("HTTP_2"));
  }

  @Test
  void http1ClientGetsHttp1() throws Exception {
    // The client has HTTP/2 off, and the HTTP/2-enabled server is expected to answer it over
    // HTTP/1.1.
    assertThat(protocolSeenBy(new Http2ProtocolConfig(false)), is("HTTP_1_1"));
  }

  private String protocolSeenBy(Http2ProtocolConfig http2Config) throws Exception {
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("tls")
        .setTlsContextFactory(TlsContextFactory.builder().insecureTrustStore(true).build())
        .setHttp2Config(http2Config).build());
    client.start();
    HttpResponse response = client.send(HttpRequest.builder().uri("https://localhost:" + port + "/protocol").build());
    // The handler wrote only the protocol name, so the whole body, decoded as UTF-8, is that name.
    return new String(response.getEntity().getBytes(), UTF_8);
  }
}
