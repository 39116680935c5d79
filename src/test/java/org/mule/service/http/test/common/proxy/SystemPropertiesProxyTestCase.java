/*
 * Checks that a client built with no proxy of its own follows the JVM proxy system properties. One
 * WireMock server is the target and another a forwarding proxy. The setup sets the properties, and
 * each test then creates a client, sends GET /target to the target's own address and counts the
 * requests the proxy saw. RestoreSystemProperties puts the properties back after each test, so the
 * values set here do not carry into other tests.
 */
package org.mule.service.http.test.common.proxy;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.anyRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mule.service.http.test.common.util.HttpResponseStatusMatcher.hasStatusCode;

import com.github.tomakehurst.wiremock.WireMockServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.RestoreSystemProperties;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.tck.junit5.DynamicPort;

/**
 * A client created with no proxy takes the one the system properties name, and reaches the non-proxy hosts directly.
 */
@RestoreSystemProperties
public class SystemPropertiesProxyTestCase extends AbstractHttpServiceTestCase {

  @DynamicPort(systemProperty = "proxyPort")
  Integer proxyPort;
  @DynamicPort(systemProperty = "targetPort")
  Integer targetPort;

  private WireMockServer proxyServer;
  private WireMockServer targetServer;
  private HttpClient client;

  public SystemPropertiesProxyTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setUp() {
    targetServer = new WireMockServer(wireMockConfig().port(targetPort));
    targetServer.start();
    targetServer.stubFor(get(urlEqualTo("/target")).willReturn(aResponse().withStatus(200)));
    // Browser proxying lets this server take requests meant for other hosts, and the catch-all
    // stub passes each one on to the target, so a proxied request still gets the target's 200.
    proxyServer = new WireMockServer(wireMockConfig().port(proxyPort).enableBrowserProxying(true));
    proxyServer.start();
    proxyServer.stubFor(any(anyUrl()).willReturn(aResponse().proxiedFrom("http://localhost:" + targetPort)));
    // These are set before any client exists, because send() creates the client only after they
    // are in place.
    System.setProperty("mule.http.client.useProxyProperties", "true");
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(proxyPort));
  }

  @AfterEach
  void tearDown() {
    if (client != null) {
      client.stop();
    }
    proxyServer.stop();
    targetServer.stop();
  }

  @Test
  void requestGoesThroughTheProxyOfTheSystemProperties() throws Exception {
    assertThat(send(), hasStatusCode(200));
    // Exactly one /target request at the proxy shows the client went through it rather than
    // straight to targetPort.
    proxyServer.verify(1, anyRequestedFor(urlEqualTo("/target")));
  }

  @Test
  void nonProxyHostIsReachedDirectly() throws Exception {
    // Entries are separated by | and * is a wildcard; the test expects LOCAL* to match localhost
    // even though the case differs.
    System.setProperty("http.nonProxyHosts", "other.local|LOCAL*");

    assertThat(send(), hasStatusCode(200));
    // A 200 with no request at all at the proxy shows the target was reached directly.
    proxyServer.verify(0, anyRequestedFor(anyUrl()));
  }

  private HttpResponse send() throws Exception {
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("systemPropertiesProxy").build());
    client.start();
    // The future is awaited with get(), so a failed exchange surfaces as an exception in the test.
    return client.sendAsync(HttpRequest.builder().uri("http://localhost:" + targetPort + "/target").build()).get();
  }
}
