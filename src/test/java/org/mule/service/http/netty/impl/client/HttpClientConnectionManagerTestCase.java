/*
 * Tests HttpClientConnectionManager.getOrCreateClient, which keys clients by name: a repeated name
 * returns the cached client without calling the configuration supplier again, and each new name
 * calls it once. A null name must raise IllegalArgumentException, and a null configuration or a
 * failing SSL context must surface as MuleRuntimeException. When building a client, the manager
 * reads the cipher suites and protocols from the TlsContextFactory, and after initialise it takes
 * its scheduler from the SchedulerService. The TLS tests share buildSetupTlsContextFactory, which
 * wraps a real SSLContext in a mocked factory.
 */
package org.mule.service.http.netty.impl.client;

import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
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

import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mockito;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class HttpClientConnectionManagerTestCase extends AbstractMuleTestCase {

  /**
   * Built fresh in setUp for each test, so no cached clients carry over; several tests build their
   * own manager instead.
   */
  private HttpClientConnectionManager clientConnectionManager;

  /**
   * Returns a mocked configuration by default, and tests verify how many times get() is called to
   * tell whether a client was created or reused.
   */
  private Supplier<HttpClientConfiguration> configurationSupplier;

  @Rule
  public ExpectedException expected = none();

  @Before
  public void setUp() {
    clientConnectionManager = new HttpClientConnectionManager();
    // Mocked so that get() calls can be counted, and stubbed on the next lines to return a mocked
    // configuration.
    configurationSupplier = spy(mock(Supplier.class));
    HttpClientConfiguration mockConfiguration = spy(mock(HttpClientConfiguration.class));
    when(configurationSupplier.get()).thenReturn(mockConfiguration);
  }

  @Test
  public void getOrCreateClientReturnsSameInstanceIfCalledTwiceWithSameName() {
    HttpClient firstCallClient = clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);
    HttpClient secondCallClient = clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);

    MatcherAssert.assertThat(secondCallClient, is(sameInstance(firstCallClient)));
  }

  @Test
  public void getOrCreateClientCallsConfigurationSupplierOnlyOnceIfCalledTwiceWithSameName() {
    clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);
    clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);

    // The second call finds the cached client under "ClientName", so the supplier is consulted
    // only once, at creation.
    Mockito.verify(configurationSupplier, times(1)).get();
  }

  @Test
  public void getOrCreateClientReturnsDifferentInstancesIfCalledTwiceWithDifferentNames() {
    HttpClient firstCallClient = clientConnectionManager.getOrCreateClient("SomeClientName", configurationSupplier);
    HttpClient secondCallClient = clientConnectionManager.getOrCreateClient("OtherClientName", configurationSupplier);

    MatcherAssert.assertThat(secondCallClient, is(not(sameInstance(firstCallClient))));
  }

  @Test
  public void getOrCreateClientCallsConfigurationSupplierTwiceIfCalledTwiceWithDifferentNames() {
    clientConnectionManager.getOrCreateClient("SomeClientName", configurationSupplier);
    clientConnectionManager.getOrCreateClient("OtherClientName", configurationSupplier);

    // Each distinct name creates its own client, so there is one get() per name: two names give
    // two calls.
    Mockito.verify(configurationSupplier, times(2)).get();
  }

  @Test
  public void clientNameCantBeNull() {
    // The expectations must be registered before the call, because the exception ends the test
    // body.
    expected.expect(IllegalArgumentException.class);
    expected.expectMessage("Client name can't be null");
    clientConnectionManager.getOrCreateClient(null, configurationSupplier);
  }

  @Test
  public void suppliedConfigurationCantBeNull() {
    // Overrides the setUp stubbing, so the manager receives a null configuration for a name it has
    // not yet cached.
    when(configurationSupplier.get()).thenReturn(null);

    expected.expect(MuleRuntimeException.class);
    expected.expectCause(instanceOf(IllegalArgumentException.class));
    // The outer message is the cause's class name followed by its message, showing that the
    // IllegalArgumentException is wrapped rather than thrown directly.
    expected.expectMessage("java.lang.IllegalArgumentException: Client configuration can't be null");
    clientConnectionManager.getOrCreateClient("SomeName", configurationSupplier);
  }

  @Test
  public void testGetOrCreateClientWithTlsConfiguration() throws Exception {
    // Replaces the supplier from setUp so that the configuration returned here is the one stubbed
    // with the TLS factory.
    configurationSupplier = spy(Supplier.class);
    HttpClientConfiguration mockConfiguration = mock(HttpClientConfiguration.class);
    when(configurationSupplier.get()).thenReturn(mockConfiguration);

    TlsContextFactory tlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, new String[] {"TLSv1.2", "TLSv1.3"});

    when(mockConfiguration.getTlsContextFactory()).thenReturn(tlsContextFactory);

    HttpClient client = clientConnectionManager.getOrCreateClient("ClientName", configurationSupplier);

    Assert.assertNotNull(client);
    Mockito.verify(configurationSupplier, times(1)).get();
  }

  @Test
  public void testValidClientConfiguration() throws Exception {
    TlsContextFactory tlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, new String[] {"TLSv1.2", "TLSv1.3"});

    HttpClientConfiguration clientConfig = Mockito.mock(HttpClientConfiguration.class);
    when(clientConfig.getTlsContextFactory()).thenReturn(tlsContextFactory);

    HttpClientConnectionManager manager = new HttpClientConnectionManager();
    HttpClient client = manager.getOrCreateClient("TestClient", () -> clientConfig);

    Assert.assertNotNull(client);
    // Building one client reads the TLS factory and each of its enabled-suites and
    // enabled-protocols getters exactly once.
    verify(clientConfig, times(1)).getTlsContextFactory();
    verify(tlsContextFactory, times(1)).getEnabledCipherSuites();
    verify(tlsContextFactory, times(1)).getEnabledProtocols();
  }

  @Test
  public void testNullConfiguration() {
    HttpClientConnectionManager manager = new HttpClientConnectionManager();
    // The supplier is a plain lambda returning null, so the null check does not rely on any
    // Mockito stubbing.
    Assert.assertThrows(MuleRuntimeException.class, () -> manager.getOrCreateClient("TestClient", () -> null));
  }

  @Test
  public void testSslContextCreationException() throws Exception {
    TlsContextFactory tlsContextFactory = mock(TlsContextFactory.class);
    // A checked failure from SSL context creation is expected to reach the caller as a
    // MuleRuntimeException.
    when(tlsContextFactory.createSslContext()).thenThrow(new KeyManagementException("SSL Context Error"));

    HttpClientConfiguration clientConfig = Mockito.mock(HttpClientConfiguration.class);
    when(clientConfig.getTlsContextFactory()).thenReturn(tlsContextFactory);

    HttpClientConnectionManager manager = new HttpClientConnectionManager();
    Assert.assertThrows(MuleRuntimeException.class, () -> manager.getOrCreateClient("TestClient", () -> clientConfig));
  }

  @Test
  public void testSchedulerCreation() throws InitialisationException {
    SchedulerService schedulerService = mock(SchedulerService.class);
    // Any scheduler name and any int argument are matched, and the call returns a mock scheduler
    // so that no real threads are created.
    when(schedulerService.customScheduler(any(), anyInt())).thenReturn(mock(Scheduler.class));

    HttpClientConnectionManager manager = new HttpClientConnectionManager(schedulerService);
    // The manager is initialised before any client is created; the verify runs only after start,
    // so the customScheduler call is counted whether it happens at creation or at start.
    manager.initialise();

    HttpClientConfiguration clientConfig = mock(HttpClientConfiguration.class);
    HttpClient client = manager.getOrCreateClient("TestClient", () -> clientConfig);

    Assert.assertNotNull(client);

    client.start();

    verify(schedulerService).customScheduler(any(), anyInt());
  }

  @Test
  public void testCipherSuitePreservedWhenNotSupported() throws Exception {
    TlsContextFactory tlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, new String[] {"TLSv1.2", "TLSv1.3"});

    HttpClientConfiguration clientConfig = Mockito.mock(HttpClientConfiguration.class);
    when(clientConfig.getTlsContextFactory()).thenReturn(tlsContextFactory);

    // The "server" is just a second client on the same manager; its factory reports values that
    // TLS does not recognise.
    TlsContextFactory serverTlsContextFactory =
        buildSetupTlsContextFactory(new String[] {"NonSupportedCipherSuite"}, new String[] {"NonSupportedProtocol"});

    HttpClientConfiguration serverConfig = Mockito.mock(HttpClientConfiguration.class);
    when(serverConfig.getTlsContextFactory()).thenReturn(serverTlsContextFactory);

    HttpClient client = clientConnectionManager.getOrCreateClient("ClientName", () -> clientConfig);
    HttpClient server = clientConnectionManager.getOrCreateClient("ServerName", () -> serverConfig);

    Assert.assertNotNull(client);
    Assert.assertNotNull(server);

    // These assertions call the getters themselves, which adds one call each to the counts
    // verified below.
    Assert.assertArrayEquals(new String[] {"NonSupportedCipherSuite"}, serverConfig.getTlsContextFactory().getEnabledCipherSuites());
    Assert.assertArrayEquals(new String[] {"NonSupportedProtocol"}, serverConfig.getTlsContextFactory().getEnabledProtocols());

    // Two calls each: one while the manager built the "ServerName" client and one from the
    // assertion above.
    Mockito.verify(serverConfig.getTlsContextFactory(), times(2)).getEnabledCipherSuites();
    Mockito.verify(serverConfig.getTlsContextFactory(), times(2)).getEnabledProtocols();
  }

  @Test
  public void testMultipleClientsWithDifferentConfigurations() throws Exception {
    TlsContextFactory clientTlsContextFactory1 =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, new String[] {"TLSv1.2"});

    HttpClientConfiguration clientConfig1 = Mockito.mock(HttpClientConfiguration.class);
    when(clientConfig1.getTlsContextFactory()).thenReturn(clientTlsContextFactory1);

    TlsContextFactory clientTlsContextFactory2 =
        buildSetupTlsContextFactory(new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"}, new String[] {"TLSv1.3"});

    HttpClientConfiguration clientConfig2 = Mockito.mock(HttpClientConfiguration.class);
    when(clientConfig2.getTlsContextFactory()).thenReturn(clientTlsContextFactory2);

    HttpClientConnectionManager manager = new HttpClientConnectionManager();
    HttpClient client1 = manager.getOrCreateClient("Client1", () -> clientConfig1);
    HttpClient client2 = manager.getOrCreateClient("Client2", () -> clientConfig2);

    Assert.assertNotNull(client1);
    Assert.assertNotNull(client2);
    // Different names on the same manager give separate instances even though both use TLS.
    Assert.assertNotSame(client1, client2);

    // verify without a count means exactly once, so each factory is read only for its own client.
    verify(clientConfig1).getTlsContextFactory();
    verify(clientTlsContextFactory1).getEnabledCipherSuites();
    verify(clientTlsContextFactory1).getEnabledProtocols();

    verify(clientConfig2).getTlsContextFactory();
    verify(clientTlsContextFactory2).getEnabledCipherSuites();
    verify(clientTlsContextFactory2).getEnabledProtocols();
  }

  /**
   * Returns a mocked TlsContextFactory that reports the given suites and protocols and hands out a
   * real, initialised SSLContext.
   */
  private TlsContextFactory buildSetupTlsContextFactory(String[] cipherSuites, String[] protocols)
      throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext realSSLContext = SSLContext.getInstance("TLS");
    // Null key and trust managers make SSLContext fall back to the platform defaults, which gives
    // the manager a context it can actually use.
    realSSLContext.init(null, null, new SecureRandom());

    TlsContextFactory mockTlsContextFactory = mock(TlsContextFactory.class);
    when(mockTlsContextFactory.getEnabledCipherSuites()).thenReturn(cipherSuites);
    when(mockTlsContextFactory.getEnabledProtocols()).thenReturn(protocols);
    when(mockTlsContextFactory.createSslContext()).thenReturn(realSSLContext);

    return mockTlsContextFactory;
  }
}
