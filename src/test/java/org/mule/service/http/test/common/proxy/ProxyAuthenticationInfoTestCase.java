/*
 * Routes one GET through a WireMock proxy that forwards only requests bearing a fixed Basic
 * Proxy-Authorization value, and checks that a Proxy-Authentication-Info header set by the target
 * reaches the caller unchanged. setUp starts the target and the proxy, then builds a client whose
 * ProxyConfig returns a factory that produces the credential once, either with no response yet or
 * after a Basic 407. Since the proxy never issues a challenge, the request succeeds only if the
 * first attempt already carries the header.
 */
package org.mule.service.http.test.common.proxy;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.matching;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mule.service.http.test.common.util.HttpResponseStatusMatcher.hasStatusCode;
import static org.mule.service.http.test.netty.utils.FipsTestHelper.applyFipsSettings;

import com.github.tomakehurst.wiremock.WireMockServer;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.proxy.AuthHeaderFactory;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.tck.junit5.DynamicPort;

/**
 * Tests that a client surfaces a {@code Proxy-Authentication-Info} header received on a response from an origin reached through
 * a proxy that required {@code Proxy-Authorization}. The proxy requires a preemptive Basic {@code Proxy-Authorization} header.
 */
public class ProxyAuthenticationInfoTestCase extends AbstractHttpServiceTestCase {

  /**
   * Value the target attaches to its 200 response; the test compares the surfaced header to it
   * with exact equality.
   */
  private static final String PROXY_AUTHENTICATION_INFO_VALUE = "nextnonce=\"abc123\"";
  /**
   * Both the proxy stub's matcher and the factory's output use this constant, so they cannot drift
   * apart.
   */
  private static final String CREDENTIALS = "Basic dGVzdDp0ZXN0"; // "test:test"

  @DynamicPort(systemProperty = "proxyPort")
  Integer proxyPort;
  @DynamicPort(systemProperty = "targetPort")
  Integer targetPort;

  private HttpClient httpClient;
  private WireMockServer proxyServer;
  private WireMockServer targetServer;

  public ProxyAuthenticationInfoTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setUp() throws Exception {
    targetServer = new WireMockServer(wireMockConfig().port(targetPort));
    targetServer.start();
    // The target, not the proxy, emits Proxy-Authentication-Info, so the header reaches the client
    // only if the proxy's forwarded response keeps it.
    targetServer.stubFor(get(urlEqualTo("/target-endpoint")).willReturn(aResponse().withStatus(200)
        .withHeader("Proxy-Authentication-Info", PROXY_AUTHENTICATION_INFO_VALUE).withBody("ok")));

    proxyServer = new WireMockServer(applyFipsSettings(wireMockConfig().port(proxyPort).enableBrowserProxying(true)));
    proxyServer.start();
    // Only authenticated requests are forwarded; unauthenticated requests match no stub and fail fast.
    proxyServer.stubFor(any(anyUrl())
        .withHeader("Proxy-Authorization", matching(CREDENTIALS))
        .willReturn(aResponse().proxiedFrom("http://localhost:" + targetPort)));

    AuthHeaderFactory authFactory = new AuthHeaderFactory() {

      // Set once a credential has been returned; afterwards generateHeader yields null and
      // hasFinished reports true.
      private boolean finished = false;

      @Override
      public boolean hasFinished() {
        return finished;
      }

      @Override
      public CompletableFuture<String> generateHeader(HttpResponse response) {
        return CompletableFuture.supplyAsync(() -> {
          if (finished) {
            return null;
          }
          // With no response yet the credential is returned at once; without this branch the first
          // request would lack it and match no proxy stub.
          if (response == null) {
            finished = true;
            return CREDENTIALS;
          }
          // Fallback for a 407 whose Proxy-Authenticate value starts with "basic" in any letter
          // case; it returns the credential only if it was not sent already.
          if (response.getStatusCode() == 407 && response.getHeaders() != null) {
            Collection<String> proxyAuthHeaders = response.getHeaders().getAll("Proxy-Authenticate");
            if (proxyAuthHeaders != null && proxyAuthHeaders.stream()
                .anyMatch(h -> h != null && h.toLowerCase().startsWith("basic"))) {
              finished = true;
              return CREDENTIALS;
            }
          }
          return null;
        });
      }
    };

    ProxyConfig proxyConfig = new ProxyConfig() {

      @Override
      public String getHost() {
        return "localhost";
      }

      @Override
      public int getPort() {
        return proxyPort;
      }

      @Override
      public String getUsername() {
        // Username and password stay null; the proxy credential comes only from the factory
        // returned below.
        return null;
      }

      @Override
      public String getPassword() {
        return null;
      }

      @Override
      public String getNonProxyHosts() {
        return "";
      }

      @Override
      public AuthHeaderFactory getAuthHeaderFactory() {
        return authFactory;
      }
    };

    httpClient = service.getClientFactory().create(new HttpClientConfiguration.Builder()
        .setName("ProxyAuthInfoClient")
        .setProxyConfig(proxyConfig)
        .setStreaming(true)
        .build());
    httpClient.start();
  }

  @AfterEach
  void tearDown() {
    // Each resource is null-checked because setUp can fail partway, leaving later fields
    // unassigned.
    if (httpClient != null) {
      httpClient.stop();
    }
    if (proxyServer != null) {
      proxyServer.stop();
    }
    if (targetServer != null) {
      targetServer.stop();
    }
  }

  @Test
  void clientSurfacesProxyAuthenticationInfo_afterProxyAuth() throws Exception {
    String uri = "http://localhost:" + targetPort + "/target-endpoint";
    // get() blocks until the exchange completes; a failed exchange throws from get.
    HttpResponse response =
        httpClient.sendAsync(HttpRequest.builder().uri(uri).build()).get();

    assertThat(response, hasStatusCode(200));
    // is() demands the exact string, quotes included, so any rewriting of the header value fails
    // the test.
    assertThat("Client must surface Proxy-Authentication-Info verbatim from the proxied response",
               response.getHeaderValue("Proxy-Authentication-Info"), is(PROXY_AUTHENTICATION_INFO_VALUE));
  }
}
