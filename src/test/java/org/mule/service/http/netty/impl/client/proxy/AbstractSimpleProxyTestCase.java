/*
 * Base for proxy tests. It starts a target HTTP server and a proxy rule on dynamic ports, then
 * sends a GET through a Netty client configured with a given proxy setup. It checks the status,
 * the body and that the proxy recorded a connection. The constructor flag picks plain HTTP or TLS,
 * and that one flag drives the target server, the proxy, the URI scheme and the client SSL
 * context. Subclasses only supply the flag; setup registers the handlers and builds the SSL
 * context before each test.
 */
package org.mule.service.http.netty.impl.client.proxy;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;

import io.netty.handler.ssl.SslContext;
import io.qameta.allure.Issue;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.NettyHttpClient;
import org.mule.service.http.netty.impl.message.BaseHttp2Response;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.netty.impl.util.NoOpResponseStatusCallback;
import org.mule.service.http.netty.impl.util.SslContextHelper;
import org.mule.service.http.netty.utils.HttpProxyRule;
import org.mule.service.http.netty.utils.server.TestHttpServer;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

@Issue("W-16606326")
public abstract class AbstractSimpleProxyTestCase extends AbstractMuleTestCase {

  /**
   * The target server returns this body, and each test asserts that the response body equals it
   * exactly.
   */
  private static final String RESPONSE_PAYLOAD = "Hello from target server!";
  @Rule
  public DynamicPort proxyPort = new DynamicPort("proxyPort");
  @Rule
  public DynamicPort targetPort = new DynamicPort("targetPort");

  /**
   * The server and proxy rules are left uninitialised here because their construction needs both
   * the port numbers and useSsl, so the constructor assigns them.
   */
  @Rule
  public TestHttpServer targetServer;
  @Rule
  public HttpProxyRule proxy;

  private final boolean useSsl;
  private SslContext sslContext;

  /**
   * Field initializers run before this body, so the DynamicPort fields already hold their numbers
   * when the server and proxy are created.
   */
  protected AbstractSimpleProxyTestCase(boolean useSsl) {
    this.useSsl = useSsl;
    this.targetServer = new TestHttpServer("localhost", targetPort.getNumber(), useSsl);
    this.proxy = new HttpProxyRule(proxyPort.getNumber(), targetPort.getNumber(), useSsl);
  }

  @Before
  public void setup() {
    // Each handler registration is started immediately, so the path can answer before any test
    // sends a request.
    targetServer.addRequestHandler("/hello", (request, responseSender) -> {
      final HttpEntity helloContent = new StringHttpEntity(RESPONSE_PAYLOAD);
      responseSender.responseReady(new BaseHttp2Response(OK, helloContent), new NoOpResponseStatusCallback());
    }).start();
    // This path fails the exchange if the Proxy-Authorization header reaches the target server,
    // meaning the proxy credentials must stay between the client and the proxy.
    targetServer.addRequestHandler("/hello_and_check_headers", (request, responseSender) -> {
      String proxyAuthorizationHeader = request.getRequest().getHeaderValue("Proxy-Authorization");
      if (proxyAuthorizationHeader != null) {
        fail("Proxy-Authorization header should not be present");
      }
      final HttpEntity helloContent = new StringHttpEntity(RESPONSE_PAYLOAD);
      responseSender.responseReady(new BaseHttp2Response(OK, helloContent), new NoOpResponseStatusCallback());
    }).start();

    // Stays null for plain HTTP, and the null is handed to the client builder as-is.
    sslContext = getSslContextIfNeeded(useSsl);
  }

  private SslContext getSslContextIfNeeded(boolean useSsl) {
    if (!useSsl) {
      return null;
    }

    // The store paths and passwords come from test resources. CreateException is wrapped as an
    // unchecked exception because setup declares no checked exceptions.
    TlsContextFactory tlsContextFactory = null;
    try {
      tlsContextFactory = TlsContextFactory.builder()
                                           .trustStorePath("trustStore")
                                           .trustStorePassword("mulepassword")
                                           .keyStorePath("clientKeystore")
                                           .keyStorePassword("mulepassword")
                                           .keyPassword("mulepassword")
                                           .build();
    } catch (CreateException e) {
      throw new RuntimeException(e);
    }

    return SslContextHelper.sslContextForClient(tlsContextFactory);
  }

  @Test
  public void sendThroughProxyBasicAuth() throws IOException, TimeoutException, CreateException {
    // Supplying a username and password makes the client authenticate to the proxy. The target
    // server itself sees no credentials.
    final ProxyConfig proxyConfig = ProxyConfig.builder().host("localhost").port(proxyPort.getNumber())
        .username("testUser")
        .password("NotMyActualPassword")
        .build();

    testSendThroughProxy(proxyConfig, "hello");
  }

  @Test
  public void sendThroughProxyNoAuth() throws IOException, TimeoutException, CreateException {
    final ProxyConfig proxyConfig = ProxyConfig.builder().host("localhost").port(proxyPort.getNumber())
        .build();

    testSendThroughProxy(proxyConfig, "hello");
  }

  @Test
  public void sendThroughProxyNtlmAuth() throws IOException, TimeoutException, CreateException {
    // The NTLM variant adds a domain on top of the username and password, so the proxy handshake
    // goes through the NTLM path instead of Basic.
    final ProxyConfig.NtlmProxyConfig proxyConfig = ProxyConfig.NtlmProxyConfig.builder().host("localhost").port(proxyPort.getNumber())
        .username("testUser")
        .password("NotMyActualPassword")
            .ntlmDomain("theNtlmDomain")
        .build();

    testSendThroughProxy(proxyConfig, "hello");
  }

  protected void testSendThroughProxy(ProxyConfig proxyConfig, String url) throws IOException, TimeoutException, CreateException {
    final NettyHttpClient client = NettyHttpClient.builder()
        .withSslContext(sslContext)
        .withProxyConfig(proxyConfig)
        .build();
    // The client must be started before send. It is stopped in the finally block so that a failed
    // assertion still releases it.
    client.start();


    final HttpRequest httpRequest = HttpRequest.builder()
        .uri(String.format("%s://localhost:%d/%s", useSsl ? "https" : "http", targetPort.getNumber(), url))
        .method("GET")
        .entity(new EmptyHttpEntity())
        .build();

    try {
      final HttpResponse response = client.send(httpRequest);
      assertThat(response.getStatusCode(), is(OK.getStatusCode()));
      assertThat(new String(response.getEntity().getBytes()), is(RESPONSE_PAYLOAD));
      // A 200 response with the right body could also come from a direct connection, so this check
      // confirms that the request actually went through the proxy.
      assertThat("The request has to pass through the proxy server", proxy.hasConnections(), is(true));
    } finally {
      client.stop();
    }
  }
}
