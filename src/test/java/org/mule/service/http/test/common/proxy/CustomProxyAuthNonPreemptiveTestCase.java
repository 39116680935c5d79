package org.mule.service.http.test.common.proxy;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.anyRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.getRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.matching;
import static com.github.tomakehurst.wiremock.client.WireMock.moreThanOrExactly;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mule.service.http.test.common.util.HttpResponseStatusMatcher.hasStatusCode;
import static org.mule.service.http.test.netty.utils.FipsTestHelper.applyFipsSettings;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.stubbing.Scenario;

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
 * Tests that NO credentials are preemptively applied and they are only applied after a 407 response, using a custom factory that
 * only returns credentials when it receives a 407 response with a Basic challenge.
 */
public class CustomProxyAuthNonPreemptiveTestCase extends AbstractHttpServiceTestCase {

  /**
   * Single-quoted pseudo-JSON; the test only checks it with containsString, so it is never parsed.
   */
  private static final String TEST_JSON = "{'method': 'text'}";
  @DynamicPort(systemProperty = "proxyPort")
  Integer proxyPort;
  @DynamicPort(systemProperty = "targetPort")
  Integer targetPort;
  private HttpClient httpClient;
  private WireMockServer proxyServer;
  private WireMockServer targetServer;

  public CustomProxyAuthNonPreemptiveTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setUp() throws Exception {
    // Setup target server
    targetServer = new WireMockServer(wireMockConfig().port(targetPort));
    targetServer.start();
    targetServer.stubFor(get(urlEqualTo("/target-endpoint")).willReturn(aResponse().withStatus(200)
        .withHeader("Content-Type", "application/json").withBody(TEST_JSON)));

    // Setup proxy server with auth challenge using scenarios
    proxyServer = new WireMockServer(applyFipsSettings(wireMockConfig().port(proxyPort).enableBrowserProxying(true)));
    // The scenario starts in STARTED on every freshly created server, so each test begins with the
    // 407 stub active. The first matching request moves the state to "Challenge Sent". After that,
    // only a request carrying the credential header matches a stub.
    proxyServer.start();

    // Stub to challenge with 407 and set the scenario state to "Challenge Sent"
    proxyServer.stubFor(any(anyUrl())
        .inScenario("Proxy Auth")
        .whenScenarioStateIs(Scenario.STARTED)
        .willReturn(aResponse()
            .withStatus(407)
            .withHeader("Proxy-Authenticate", "Basic realm=\"Test Proxy\""))
        .willSetStateTo("Challenge Sent"));

    // Stub to allow the request once the client sends correct Authorization
    proxyServer.stubFor(any(anyUrl())
        .inScenario("Proxy Auth")
        .whenScenarioStateIs("Challenge Sent")
        .withHeader("Proxy-Authorization", matching("Basic dGVzdDp0ZXN0"))
        .willReturn(aResponse().proxiedFrom("http://localhost:" + targetPort)));


    /**
     * Custom AuthHeaderFactory that provides basic auth only after receiving a 407 response with a Basic challenge. The header is
     * generated at most once.
     */
    AuthHeaderFactory customAuthFactory = new AuthHeaderFactory() {

      // Once true, every later call returns null. The header is therefore produced at most once
      // per client, and hasFinished reports that state.
      private boolean finished = false;

      @Override
      public boolean hasFinished() {
        return finished;
      }

      @Override
      public CompletableFuture<String> generateHeader(HttpResponse response) {
        // The body runs on another thread via supplyAsync, so finished is read and written there
        // rather than on the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
          if (finished) {
            return null;
          }

          // Check if no full response is available
          if (response == null) {
            // A null response is the call made before any reply arrives. Returning null here sends
            // the first request without Proxy-Authorization, which is what makes the proxy answer
            // 407.
            return null;
          }

          // Check for Proxy-Authenticate header with Basic scheme in the response
          if (response.getHeaders() != null && response.getStatusCode() == 407) {
            // The scheme check is a case-insensitive prefix match, so "Basic realm=..." qualifies.
            // A non-407 status, a missing header or any other scheme yields null.
            Collection<String> proxyAuthHeaders = response.getHeaders().getAll("Proxy-Authenticate");
            if (proxyAuthHeaders != null && proxyAuthHeaders.stream()
                .anyMatch(h -> h != null && h.toLowerCase().startsWith("basic"))) {
              // This is set before returning so that a second 407 does not produce the header
              // again.
              finished = true;
              return "Basic dGVzdDp0ZXN0";
            }
          }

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
        // No username or password is given; in this test the credential comes only from
        // customAuthFactory.
        return null;
      }

      @Override
      public String getPassword() {
        return null;
      }

      @Override
      public String getNonProxyHosts() {
        // The empty list means no host is exempt, so the localhost target is still reached through
        // the proxy.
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
    httpClient.start();

  }

  @AfterEach
  void tearDown() {
    httpClient.stop();
    if (proxyServer != null)
      proxyServer.stop();
    if (targetServer != null)
      targetServer.stop();
  }

  @Test
  void proxyChallengeResponseTest() throws ExecutionException, InterruptedException, IOException {
    // Prepare and send request
    String uri = "http://localhost:" + targetPort + "/target-endpoint";
    HttpRequest request = HttpRequest.builder().uri(uri).build();
    CompletableFuture<HttpResponse> future = httpClient.sendAsync(request);

    HttpResponse response = future.get();

    // A 200 here proves the retry matched the "Challenge Sent" stub and was forwarded. The 407
    // stub alone never yields 200, and the verifications below then expect at least two proxy
    // requests.
    assertThat(response, hasStatusCode(200));
    String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    assertThat(responseBody, containsString("'method': 'text'"));

    // Verify proxy received at least 2 requests
    proxyServer.verify(moreThanOrExactly(2), anyRequestedFor(anyUrl()));

    // Verify that the proxy server received the request with the Authorization header
    proxyServer.verify(anyRequestedFor(anyUrl()).withHeader("Proxy-Authorization", matching("Basic dGVzdDp0ZXN0")));

    // Verify target server received the proxied request
    targetServer.verify(getRequestedFor(urlEqualTo("/target-endpoint")));
  }

}
