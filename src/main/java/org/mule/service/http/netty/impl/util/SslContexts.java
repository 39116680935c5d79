package org.mule.service.http.netty.impl.util;

import static io.netty.handler.ssl.ApplicationProtocolConfig.Protocol.ALPN;
import static io.netty.handler.ssl.ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT;
import static io.netty.handler.ssl.ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE;
import static java.util.Arrays.asList;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.security.GeneralSecurityException;
import java.util.List;

import org.mule.runtime.api.tls.TlsContextFactory;

/**
 * Makes the Netty {@link SslContext} of a client or a server from the host's {@link TlsContextFactory}.
 */
public final class SslContexts {

  private SslContexts() {
    super();
  }

  /**
   * The configured cipher suites and protocols are used as they are, even those this JVM doesn't know.
   *
   * @param alpnProtocols the protocols to offer with ALPN, most wanted first; none turns ALPN off.
   */
  public static SslContext sslContext(TlsContextFactory tlsContextFactory, boolean forClient, List<String> alpnProtocols)
      throws GeneralSecurityException {
    String[] cipherSuites = tlsContextFactory.getEnabledCipherSuites();
    // An empty list turns ALPN off. Otherwise, when no protocol matches, none is advertised and
    // the handshake goes on. A protocol the peer picks outside the list is accepted.
    ApplicationProtocolConfig alpn = alpnProtocols.isEmpty() ? ApplicationProtocolConfig.DISABLED
        : new ApplicationProtocolConfig(ALPN, NO_ADVERTISE, ACCEPT, alpnProtocols);
    // The identity filter passes the configured suites through unfiltered, and a null list leaves
    // the JDK defaults in place. ClientAuth.NONE and startTls false hold for both clients and
    // servers.
    return new JdkSslContext(tlsContextFactory.createSslContext(), forClient,
                             cipherSuites == null ? null : asList(cipherSuites), IdentityCipherSuiteFilter.INSTANCE,
                             alpn, ClientAuth.NONE, tlsContextFactory.getEnabledProtocols(), false);
  }
}
