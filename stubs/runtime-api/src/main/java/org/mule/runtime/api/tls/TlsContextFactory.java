/* Stand-in for the host runtime's API type TlsContextFactory, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Creates {@link SSLContext}s from a TLS configuration (key store, trust store, cipher suites and protocols).
 */
public interface TlsContextFactory {

  static TlsContextFactoryBuilder builder() {
    return new TlsContextFactoryBuilder();
  }

  /**
   * @return the cipher suites to enable, or {@code null} to use the defaults.
   */
  String[] getEnabledCipherSuites();

  /**
   * @return the protocols to enable, or {@code null} to use the defaults.
   */
  String[] getEnabledProtocols();

  /**
   * @return a new context, initialised with the configured key and trust material.
   */
  SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException;
}
