/*
 * Sends one GET through a WireMock proxy to a WireMock target and checks that the client's custom
 * AuthHeaderFactory supplies proxy credentials on the very first attempt. setUp starts the target,
 * then the proxy with its stubs, then builds and starts the client, whose ProxyConfig hands out
 * the factory; tearDown stops the client and then the servers. The factory keeps one mutable flag
 * that closes it after it has produced a header once. The test passes only if the proxy saw
 * exactly one request carrying the expected Proxy-Authorization value, so a challenge-and-retry
 * round trip would fail the count check.
 */
package org.mule.service.http.test.common.proxy;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.anyRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.exactly;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.getRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.matching;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mule.service.http.test.common.util.HttpResponseStatusMatcher.hasStatusCode;
import static org.mule.service.http.test.netty.utils.FipsTestHelper.applyFipsSettings;

import com.github.tomakehurst.wiremock.WireMockServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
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
 * Tests that credentials are preemptively applied before making a request, using a custom factory that returns credentials when
 * no response is available yet.
 */
public class CustomProxyAuthPreemptiveTestCase extends AbstractHttpServiceTestCase {

  /**
   * Body served by the target; the test checks a fragment of it, so the two must change together.
   */
  private static final String TEST_JSON = "{'method': 'text'}";
  /**
   * Ports are injected per run; both the proxy's forwarding address and the request URI are built
   * from targetPort.
   */
  @DynamicPort(systemProperty = "proxyPort")
  Integer proxyPort;
  @DynamicPort(systemProperty = "targetPort")
  Integer targetPort;
  private HttpClient httpClient;
  private WireMockServer proxyServer;
  private WireMockServer targetServer;

  /**
   * serviceToLoad goes to the base class, which provides the service used below to create the
   * client.
   */
  public CustomProxyAuthPreemptiveTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setUp() throws Exception {
    // Setup target server
    targetServer = new WireMockServer(wireMockConfig().port(targetPort));
    targetServer.start();
    // Only a GET to exactly /target-endpoint gets this 200 JSON reply.
    targetServer.stubFor(get(urlEqualTo("/target-endpoint")).willReturn(aResponse().withStatus(200)
        .withHeader("Content-Type", "application/json").withBody(TEST_JSON)));

    // Setup proxy server with auth challenge
    proxyServer = new WireMockServer(applyFipsSettings(wireMockConfig().port(proxyPort).enableBrowserProxying(true)));
    // Two stubs follow that both match any URL; WireMock prefers the most recently added match, so
    // a request with the right Proxy-Authorization is forwarded to the target while any other
    // request gets the 407 challenge.
    proxyServer.start();

    // Stub to always challenge with 407
    proxyServer.stubFor(any(anyUrl())
        .willReturn(aResponse()
            .withStatus(407)
            .withHeader("Proxy-Authenticate", "Basic realm=\"Test Proxy\"")));

    // Stub to allow the request once the client sends correct Authorization
    proxyServer.stubFor(any(anyUrl())
        .withHeader("Proxy-Authorization", matching("Basic dGVzdDp0ZXN0"))
        .willReturn(aResponse().proxiedFrom("http://localhost:" + targetPort)));


    /**
     * Custom AuthHeaderFactory that provides basic auth preemptively, or after receiving a 407 response with a Basic challenge.
     * The header is generated at most once.
     */
    AuthHeaderFactory customAuthFactory = new AuthHeaderFactory() {

      // Set to true once a header has been returned and never reset, so later calls yield null and
      // hasFinished reports true.
      private boolean finished = false;

      @Override
      public boolean hasFinished() {
        return finished;
      }

      @Override
      public CompletableFuture<String> generateHeader(HttpResponse response) {
        // The decision runs asynchronously on supplyAsync's default executor; a null result means
        // no header should be sent.
        return CompletableFuture.supplyAsync(() -> {
          if (finished) {
            return null;
          }

          // Check if no full response is available (preemptive auth case)
          if (response == null) {
            // A null response means no reply exists yet; returning credentials here is what lets
            // the first request carry them.
            finished = true;
            return "Basic dGVzdDp0ZXN0";
          }

          // Check for Proxy-Authenticate header with Basic scheme in the response
          if (response.getStatusCode() == 407 && response.getHeaders() != null) {
            // Reached only for a 407 with headers; for example "Basic realm=..." lowercases to
            // "basic realm=..." and matches, while a "Digest ..." challenge does not.
            Collection<String> proxyAuthHeaders = response.getHeaders().getAll("Proxy-Authenticate");
            if (proxyAuthHeaders != null && proxyAuthHeaders.stream()
                .anyMatch(h -> h != null && h.toLowerCase().startsWith("basic"))) {
              finished = true;
              return "Basic dGVzdDp0ZXN0";
            }
          }

          // Any other response, such as a 407 without a Basic challenge, yields no header and
          // leaves the factory unfinished.
          return null;
        });
      }
    };

    ProxyConfig customProxyConfig = new ProxyConfig() {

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
        // No username or password is configured here, so the credential sent comes from the
        // factory returned below.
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
        return customAuthFactory;
      }
    };

    // Build HttpClient with the custom proxy configuration
    httpClient = service.getClientFactory().create(new HttpClientConfiguration.Builder()
        .setName("Client")
        .setProxyConfig(customProxyConfig)
        .setStreaming(true)
        .build());
    // Streaming is enabled; the test reads the body from the entity's content stream.
    httpClient.start();

  }

  /**
   * The servers are null-checked because setUp may fail before assigning them.
   */
  @AfterEach
  void tearDown() {
    httpClient.stop();
    if (proxyServer != null)
      proxyServer.stop();
    if (targetServer != null)
      targetServer.stop();
  }

  @Test
  void proxyHttpTest() throws ExecutionException, InterruptedException, IOException {
    // The URI names the target directly; routing through the proxy comes only from the client's
    // ProxyConfig.
    String uri = "http://localhost:" + targetPort + "/target-endpoint";
    HttpRequest request = HttpRequest.builder().uri(uri).build();
    CompletableFuture<HttpResponse> future = httpClient.sendAsync(request);

    // Blocks until the exchange completes; a failure surfaces as ExecutionException.
    HttpResponse response = future.get();

    assertThat(response, hasStatusCode(200));
    // Decoded as UTF-8; the checked fragment keeps the single quotes used in TEST_JSON, so it
    // matches the body literally.
    String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseBody, containsString("'method': 'text'"));

    // Verify proxy received exactly 1 request
    proxyServer.verify(exactly(1), anyRequestedFor(anyUrl()));

    // Verify that the proxy server received the request with the Authorization header
    proxyServer.verify(anyRequestedFor(anyUrl()).withHeader("Proxy-Authorization", matching("Basic dGVzdDp0ZXN0")));

    // Verify target server received the proxied request
    targetServer.verify(getRequestedFor(urlEqualTo("/target-endpoint")));
  }

}
