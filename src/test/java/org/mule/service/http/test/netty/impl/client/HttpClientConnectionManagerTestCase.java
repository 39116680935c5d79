/*
 * Tests how HttpClientConnectionManager.getOrCreateClient caches clients by name, so the
 * configuration supplier is called only once per name. It also checks how null inputs and TLS
 * setup failures are reported. Each configuration is a Mockito mock whose HTTP/1 and HTTP/2
 * protocol configs are stubbed. TLS factories come from buildSetupTlsContextFactory, which pairs
 * mocked cipher suite and protocol lists with a real SSLContext. Many tests use verify counts to
 * show how often the manager reads those lists while it builds a client.
 */
package org.mule.service.http.test.netty.impl.client;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.service.http.netty.impl.client.HttpClientConnectionManager;
import org.mule.service.http.test.common.AbstractHttpTestCase;

public class HttpClientConnectionManagerTestCase extends AbstractHttpTestCase {

  /**
   * Most tests use this instance, which is built with a null SchedulerService. Only
   * testSchedulerCreation supplies a scheduler service and starts a client.
   */
  private HttpClientConnectionManager clientConnectionManager;
  /**
   * A mocked supplier lets tests count how often get() is called.
   */
  private Supplier<HttpClientConfiguration> configurationSupplier;

  @Before
  public void setUp() {
    // @Before runs before every test, so each test gets a fresh manager and no clients cached by
    // an earlier test.
    clientConnectionManager = new HttpClientConnectionManager(null);
    configurationSupplier = mock(Supplier.class);
    HttpClientConfiguration mockConfiguration = mock(HttpClientConfiguration.class);

    when(mockConfiguration.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(mockConfiguration.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    // getTlsContextFactory is left unstubbed on this mock, so by Mockito's default it returns null
    // and these clients are built without a TLS factory.
    doReturn(mockConfiguration).when(configurationSupplier).get();
  }

  @Test
  public void getOrCreateClientReturnsSameInstanceIfCalledTwiceWithSameName() {
    final HttpClient firstCallClient = clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);
    final HttpClient secondCallClient = clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);

    assertThat(secondCallClient, is(sameInstance(firstCallClient)));
  }

  @Test
  public void getOrCreateClientCallsConfigurationSupplierOnlyOnceIfCalledTwiceWithSameName() {
    clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);
    clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);

    // The second call with the same name finds the cached client and never reaches the supplier,
    // so get() is counted once.
    verify(configurationSupplier, times(1)).get();
  }

  @Test
  public void getOrCreateClientReturnsDifferentInstancesIfCalledTwiceWithDifferentNames() {
    final HttpClient firstCallClient = clientConnectionManager.getOrCreateClient("SomeClientName", configurationSupplier);
    final HttpClient secondCallClient = clientConnectionManager.getOrCreateClient("OtherClientName", configurationSupplier);

    assertThat(secondCallClient, is(not(sameInstance(firstCallClient))));
  }

  @Test
  public void getOrCreateClientCallsConfigurationSupplierTwiceIfCalledTwiceWithDifferentNames() {
    clientConnectionManager.getOrCreateClient("SomeClientName", configurationSupplier);
    clientConnectionManager.getOrCreateClient("OtherClientName", configurationSupplier);

    // Each new name triggers one supplier call, so two distinct names give two calls.
    verify(configurationSupplier, times(2)).get();
  }

  @Test
  public void clientNameCantBeNull() {
    // The name check throws a bare IllegalArgumentException with no wrapping, unlike the
    // null-configuration case below.
    final IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class,
                                                         () -> clientConnectionManager.getOrCreateClient(null,
                                                                                                         configurationSupplier));

    assertThat(thrown.getMessage(), containsString("Client name can't be null"));
  }

  @Test
  public void suppliedConfigurationCantBeNull() {
    // Overrides the setUp stub so the supplier returns null.
    when(configurationSupplier.get()).thenReturn(null);

    final MuleRuntimeException thrown = assertThrows(MuleRuntimeException.class, () -> {
      clientConnectionManager.getOrCreateClient("SomeName", configurationSupplier);
    });

    assertThat(thrown.getCause(), instanceOf(IllegalArgumentException.class));
    // The MuleRuntimeException message includes the cause's toString, which is the exception class
    // name followed by its message.
    assertThat(thrown.getMessage(), containsString("java.lang.IllegalArgumentException: Client configuration can't be null"));
  }

  @Test
  public void testGetOrCreateClientWithTlsConfiguration() throws Exception {
    // Replaces the setUp supplier with a fresh spy, so the get() count starts at zero and is then
    // stubbed with doReturn.
    configurationSupplier = spy(Supplier.class);
    HttpClientConfiguration mockConfiguration = mock(HttpClientConfiguration.class);
    doReturn(mockConfiguration).when(configurationSupplier).get();

    TlsContextFactory tlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
                                    new String[] {"TLSv1.2", "TLSv1.3"});

    when(mockConfiguration.getTlsContextFactory()).thenReturn(tlsContextFactory);

    when(mockConfiguration.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(mockConfiguration.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    HttpClient client = clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);
    assertNotNull(client);

    // Even on the TLS path, the configuration is fetched only once.
    verify(configurationSupplier, times(1)).get();
  }

  @Test
  public void testValidClientConfiguration() throws Exception {
    TlsContextFactory tlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
                                    new String[] {"TLSv1.2", "TLSv1.3"});
    HttpClientConfiguration clientConfig = mock(HttpClientConfiguration.class);

    when(clientConfig.getTlsContextFactory()).thenReturn(tlsContextFactory);

    when(clientConfig.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(clientConfig.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    HttpClientConnectionManager manager = new HttpClientConnectionManager(null);
    HttpClient client = manager.getOrCreateClient("TestClient", () -> clientConfig);

    assertNotNull(client);
    // Each of these three reads happens exactly once while the client is created, since verify
    // with times(1) fails on extra calls.
    verify(clientConfig, times(1)).getTlsContextFactory();
    verify(tlsContextFactory, times(1)).getEnabledCipherSuites();
    verify(tlsContextFactory, times(1)).getEnabledProtocols();
  }

  @Test
  public void testNullConfiguration() {
    HttpClientConnectionManager manager = new HttpClientConnectionManager(null);
    // Same null-configuration rule as suppliedConfigurationCantBeNull, checked only by exception
    // type and with a lambda supplier instead of a mock.
    assertThrows(MuleRuntimeException.class, () -> manager.getOrCreateClient("TestClient", () -> null));
  }

  @Test
  public void testSslContextCreationException() throws Exception {
    TlsContextFactory tlsContextFactory = mock(TlsContextFactory.class);
    // The SSLContext failure surfaces from getOrCreateClient as a MuleRuntimeException. On this
    // bare mock, the cipher suite and protocol getters return null by default.
    when(tlsContextFactory.createSslContext()).thenThrow(new KeyManagementException("SSL Context Error"));
    HttpClientConfiguration clientConfig = mock(HttpClientConfiguration.class);

    when(clientConfig.getTlsContextFactory()).thenReturn(tlsContextFactory);

    when(clientConfig.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(clientConfig.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    HttpClientConnectionManager manager = new HttpClientConnectionManager(null);
    assertThrows(MuleRuntimeException.class, () -> manager.getOrCreateClient("TestClient", () -> clientConfig));
  }

  @Test
  public void testSchedulerCreation() throws InitialisationException {
    SchedulerService schedulerService = mock(SchedulerService.class);
    // Any customScheduler request returns a mock Scheduler. initialise is called before a client
    // is created.
    when(schedulerService.customScheduler(any(), anyInt())).thenReturn(mock(Scheduler.class));
    HttpClientConnectionManager manager = new HttpClientConnectionManager(schedulerService);

    manager.initialise();

    HttpClientConfiguration clientConfig = mock(HttpClientConfiguration.class);

    when(clientConfig.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(clientConfig.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    HttpClient client = manager.getOrCreateClient("TestClient", () -> clientConfig);

    assertNotNull(client);

    client.start();
    // verify without a count means exactly once, so starting one client asks the service for
    // exactly one custom scheduler.
    verify(schedulerService).customScheduler(any(), anyInt());
  }

  @Test
  public void testCipherSuitePreservedWhenNotSupported() throws Exception {
    TlsContextFactory tlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
                                    new String[] {"TLSv1.2", "TLSv1.3"});
    HttpClientConfiguration clientConfig = mock(HttpClientConfiguration.class);
    when(clientConfig.getTlsContextFactory()).thenReturn(tlsContextFactory);
    when(clientConfig.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(clientConfig.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    TlsContextFactory unsupportedTlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"NonSupportedCipherSuite"}, new String[] {"NonSupportedProtocol"});
    HttpClientConfiguration unsupportedConfig = mock(HttpClientConfiguration.class);
    when(unsupportedConfig.getTlsContextFactory()).thenReturn(unsupportedTlsContextFactory);
    when(unsupportedConfig.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(unsupportedConfig.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    HttpClient client = clientConnectionManager.getOrCreateClient("ClientName", () -> clientConfig);
    HttpClient unsupportedClient = clientConnectionManager.getOrCreateClient("ServerName", () -> unsupportedConfig);

    assertNotNull(client);
    assertNotNull(unsupportedClient);
    // These assertions call the factory getters themselves. One read during client creation plus
    // one here gives the count of 2 verified below.
    assertArrayEquals(new String[] {"NonSupportedCipherSuite"}, unsupportedConfig.getTlsContextFactory().getEnabledCipherSuites());
    assertArrayEquals(new String[] {"NonSupportedProtocol"}, unsupportedConfig.getTlsContextFactory().getEnabledProtocols());

    // Calling unsupportedConfig.getTlsContextFactory() again only touches the configuration mock,
    // so it does not add to the factory's counts.
    verify(unsupportedConfig.getTlsContextFactory(), times(2)).getEnabledCipherSuites();
    verify(unsupportedConfig.getTlsContextFactory(), times(2)).getEnabledProtocols();
  }

  @Test
  public void testMultipleClientsWithDifferentConfigurations() throws Exception {
    TlsContextFactory clientTlsContextFactory1 =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, new String[] {"TLSv1.2"});
    HttpClientConfiguration clientConfig1 = mock(HttpClientConfiguration.class);

    when(clientConfig1.getTlsContextFactory()).thenReturn(clientTlsContextFactory1);

    when(clientConfig1.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(clientConfig1.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    TlsContextFactory clientTlsContextFactory2 =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"}, new String[] {"TLSv1.3"});
    HttpClientConfiguration clientConfig2 = mock(HttpClientConfiguration.class);

    when(clientConfig2.getTlsContextFactory()).thenReturn(clientTlsContextFactory2);

    when(clientConfig2.getHttp1ProtocolConfig()).thenReturn(new Http1ProtocolConfig(true));
    when(clientConfig2.getHttp2ProtocolConfig()).thenReturn(new Http2ProtocolConfig(false));

    HttpClientConnectionManager manager = new HttpClientConnectionManager(null);
    HttpClient client1 = manager.getOrCreateClient("Client1", () -> clientConfig1);
    HttpClient client2 = manager.getOrCreateClient("Client2", () -> clientConfig2);

    assertNotNull(client1);
    assertNotNull(client2);
    assertNotSame(client1, client2);

    // Each factory is read exactly once and only for its own client, which shows the two names
    // were configured independently.
    verify(clientConfig1).getTlsContextFactory();
    verify(clientTlsContextFactory1).getEnabledCipherSuites();
    verify(clientTlsContextFactory1).getEnabledProtocols();

    verify(clientConfig2).getTlsContextFactory();
    verify(clientTlsContextFactory2).getEnabledCipherSuites();
    verify(clientTlsContextFactory2).getEnabledProtocols();
  }

  private TlsContextFactory buildSetupTlsContextFactory(String[] cipherSuites, String[] protocols)
      throws NoSuchAlgorithmException, KeyManagementException {
    // init with null key and trust managers makes the context use the JSSE defaults. The
    // SSLContext is real so TLS setup can run, while the cipher suites and protocols come from the
    // mock.
    SSLContext realSSLContext = SSLContext.getInstance("TLS");
    realSSLContext.init(null, null, new SecureRandom());
    TlsContextFactory mockTlsContextFactory = mock(TlsContextFactory.class);
    when(mockTlsContextFactory.getEnabledCipherSuites()).thenReturn(cipherSuites);
    when(mockTlsContextFactory.getEnabledProtocols()).thenReturn(protocols);
    when(mockTlsContextFactory.createSslContext()).thenReturn(realSSLContext);
    return mockTlsContextFactory;
  }
}
