package org.mule.service.http.netty.impl.client.proxy;

import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks4ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.proxy.SocksVersion;

/**
 * Builds the Netty proxy handler for a {@link ProxyConfig.SocksProxyConfig}, translating its SOCKS version to the matching
 * {@link ProxyHandler}.
 */
final class SocksProxyHandlers {

  private SocksProxyHandlers() {
    // Nothing to do
  }

  static ProxyHandler create(ProxyConfig.SocksProxyConfig config) {
    // The InetSocketAddress constructor tries to resolve the host here, and it throws
    // IllegalArgumentException for a port outside 0 to 65535.
    InetSocketAddress proxyAddress = new InetSocketAddress(config.getHost(), config.getPort());
    // Any version other than V4 gets a SOCKS5 handler. SOCKS4 carries only a user id, so the
    // password is not passed.
    if (config.getVersion() == SocksVersion.V4) {
      return new Socks4ProxyHandler(proxyAddress, config.getUsername());
    }
    return new Socks5ProxyHandler(proxyAddress, config.getUsername(), config.getPassword());
  }
}
