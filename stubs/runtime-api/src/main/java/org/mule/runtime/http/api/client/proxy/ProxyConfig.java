/* Stand-in for the host runtime's API type ProxyConfig, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client.proxy;

/**
 * An HTTP proxy a client goes through.
 */
public interface ProxyConfig {

  static ProxyConfigBuilder builder() {
    return new ProxyConfigBuilder();
  }

  String getHost();

  int getPort();

  /**
   * @return the user to authenticate to the proxy as, or {@code null} for none.
   */
  String getUsername();

  String getPassword();

  /**
   * @return comma-separated hosts reached without the proxy; {@code null} or empty for none.
   */
  String getNonProxyHosts();

  /**
   * @return a custom source of Proxy-Authorization headers, or {@code null} to use the username and password.
   */
  AuthHeaderFactory getAuthHeaderFactory();

  /**
   * Builds a {@link ProxyConfig}.
   */
  class ProxyConfigBuilder {

    private String host;
    private int port;
    private String username;
    private String password;
    private String nonProxyHosts;

    ProxyConfigBuilder() {}

    public ProxyConfigBuilder host(String host) {
      this.host = host;
      return this;
    }

    public ProxyConfigBuilder port(int port) {
      this.port = port;
      return this;
    }

    public ProxyConfigBuilder username(String username) {
      this.username = username;
      return this;
    }

    public ProxyConfigBuilder password(String password) {
      this.password = password;
      return this;
    }

    public ProxyConfigBuilder nonProxyHosts(String nonProxyHosts) {
      this.nonProxyHosts = nonProxyHosts;
      return this;
    }

    public ProxyConfig build() {
      return new BuiltProxyConfig(host, port, username, password, nonProxyHosts);
    }

    private static class BuiltProxyConfig implements ProxyConfig {

      private final String host;
      private final int port;
      private final String username;
      private final String password;
      private final String nonProxyHosts;

      BuiltProxyConfig(String host, int port, String username, String password, String nonProxyHosts) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.nonProxyHosts = nonProxyHosts;
      }

      @Override
      public String getHost() {
        return host;
      }

      @Override
      public int getPort() {
        return port;
      }

      @Override
      public String getUsername() {
        return username;
      }

      @Override
      public String getPassword() {
        return password;
      }

      @Override
      public String getNonProxyHosts() {
        return nonProxyHosts;
      }

      @Override
      public AuthHeaderFactory getAuthHeaderFactory() {
        return null;
      }
    }
  }

  /**
   * A SOCKS proxy.
   */
  interface SocksProxyConfig extends ProxyConfig {

    SocksVersion getVersion();
  }
}
