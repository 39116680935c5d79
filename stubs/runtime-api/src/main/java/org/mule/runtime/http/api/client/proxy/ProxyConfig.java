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

      @Override
      public String toString() {
        return getClass().getSimpleName() + "{host=" + host + ", port=" + port + ", username=" + username
            + ", nonProxyHosts=" + nonProxyHosts + "}";
      }
    }
  }

  /**
   * A proxy that authenticates with NTLM.
   */
  interface NtlmProxyConfig extends ProxyConfig {

    static NtlmProxyConfigBuilder builder() {
      return new NtlmProxyConfigBuilder();
    }

    String getNtlmDomain();

    /**
     * Builds an {@link NtlmProxyConfig}.
     */
    class NtlmProxyConfigBuilder {

      private String host;
      private int port;
      private String username;
      private String password;
      private String nonProxyHosts;
      private String ntlmDomain;

      NtlmProxyConfigBuilder() {}

      public NtlmProxyConfigBuilder host(String host) {
        this.host = host;
        return this;
      }

      public NtlmProxyConfigBuilder port(int port) {
        this.port = port;
        return this;
      }

      public NtlmProxyConfigBuilder username(String username) {
        this.username = username;
        return this;
      }

      public NtlmProxyConfigBuilder password(String password) {
        this.password = password;
        return this;
      }

      public NtlmProxyConfigBuilder nonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
        return this;
      }

      public NtlmProxyConfigBuilder ntlmDomain(String ntlmDomain) {
        this.ntlmDomain = ntlmDomain;
        return this;
      }

      public NtlmProxyConfig build() {
        ProxyConfig base = new ProxyConfigBuilder().host(host).port(port).username(username).password(password)
            .nonProxyHosts(nonProxyHosts).build();
        String domain = ntlmDomain;
        return new NtlmProxyConfig() {

          @Override
          public String getHost() {
            return base.getHost();
          }

          @Override
          public int getPort() {
            return base.getPort();
          }

          @Override
          public String getUsername() {
            return base.getUsername();
          }

          @Override
          public String getPassword() {
            return base.getPassword();
          }

          @Override
          public String getNonProxyHosts() {
            return base.getNonProxyHosts();
          }

          @Override
          public AuthHeaderFactory getAuthHeaderFactory() {
            return null;
          }

          @Override
          public String getNtlmDomain() {
            return domain;
          }

          @Override
          public String toString() {
            return "NtlmProxyConfig" + base.toString().substring(base.toString().indexOf('{')) + "[ntlmDomain=" + domain + "]";
          }
        };
      }
    }
  }

  /**
   * A SOCKS proxy.
   */
  interface SocksProxyConfig extends ProxyConfig {

    static SocksProxyConfigBuilder builder() {
      return new SocksProxyConfigBuilder();
    }

    SocksVersion getVersion();

    /**
     * Builds a {@link SocksProxyConfig}; SOCKS5 unless set.
     */
    class SocksProxyConfigBuilder {

      private String host;
      private int port;
      private String username;
      private String password;
      private String nonProxyHosts;
      private SocksVersion version = SocksVersion.V5;

      SocksProxyConfigBuilder() {}

      public SocksProxyConfigBuilder host(String host) {
        this.host = host;
        return this;
      }

      public SocksProxyConfigBuilder port(int port) {
        this.port = port;
        return this;
      }

      public SocksProxyConfigBuilder username(String username) {
        this.username = username;
        return this;
      }

      public SocksProxyConfigBuilder password(String password) {
        this.password = password;
        return this;
      }

      public SocksProxyConfigBuilder nonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
        return this;
      }

      public SocksProxyConfigBuilder version(SocksVersion version) {
        this.version = version;
        return this;
      }

      public SocksProxyConfig build() {
        ProxyConfig base = new ProxyConfigBuilder().host(host).port(port).username(username).password(password)
            .nonProxyHosts(nonProxyHosts).build();
        SocksVersion socksVersion = version;
        return new SocksProxyConfig() {

          @Override
          public String getHost() {
            return base.getHost();
          }

          @Override
          public int getPort() {
            return base.getPort();
          }

          @Override
          public String getUsername() {
            return base.getUsername();
          }

          @Override
          public String getPassword() {
            return base.getPassword();
          }

          @Override
          public String getNonProxyHosts() {
            return base.getNonProxyHosts();
          }

          @Override
          public AuthHeaderFactory getAuthHeaderFactory() {
            return null;
          }

          @Override
          public SocksVersion getVersion() {
            return socksVersion;
          }

          @Override
          public String toString() {
            return "SocksProxyConfig" + base.toString().substring(base.toString().indexOf('{')) + "[version=" + socksVersion
                + "]";
          }
        };
      }
    }
  }
}
