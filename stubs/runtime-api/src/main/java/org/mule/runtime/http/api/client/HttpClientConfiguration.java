/* Stand-in for the host runtime's API type HttpClientConfiguration, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;

/**
 * Configuration of an {@link HttpClient}, made with a {@link Builder}.
 */
public class HttpClientConfiguration {

  private final String name;
  private final TlsContextFactory tlsContextFactory;
  private final ProxyConfig proxyConfig;
  private final boolean streaming;
  private final int maxConnections;
  private final int connectionIdleTimeout;
  private final boolean usePersistentConnections;
  private final Http1ProtocolConfig http1ProtocolConfig;
  private final Http2ProtocolConfig http2ProtocolConfig;

  private HttpClientConfiguration(Builder builder) {
    this.name = builder.name;
    this.tlsContextFactory = builder.tlsContextFactory;
    this.proxyConfig = builder.proxyConfig;
    this.streaming = builder.streaming;
    this.maxConnections = builder.maxConnections;
    this.connectionIdleTimeout = builder.connectionIdleTimeout;
    this.usePersistentConnections = builder.usePersistentConnections;
    this.http1ProtocolConfig = builder.http1ProtocolConfig;
    this.http2ProtocolConfig = builder.http2ProtocolConfig;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the TLS configuration, or {@code null} for none.
   */
  public TlsContextFactory getTlsContextFactory() {
    return tlsContextFactory;
  }

  /**
   * @return the proxy to go through, or {@code null} for none.
   */
  public ProxyConfig getProxyConfig() {
    return proxyConfig;
  }

  /**
   * @return whether response bodies are streamed rather than fully read before the response is handed over.
   */
  public boolean isStreaming() {
    return streaming;
  }

  /**
   * @return the maximum number of connections, or -1 for no limit.
   */
  public int getMaxConnections() {
    return maxConnections;
  }

  /**
   * @return how long, in milliseconds, an idle connection is kept.
   */
  public int getConnectionIdleTimeout() {
    return connectionIdleTimeout;
  }

  public boolean isUsePersistentConnections() {
    return usePersistentConnections;
  }

  public Http1ProtocolConfig getHttp1ProtocolConfig() {
    return http1ProtocolConfig;
  }

  public Http2ProtocolConfig getHttp2ProtocolConfig() {
    return http2ProtocolConfig;
  }

  /**
   * Builds an {@link HttpClientConfiguration}. Defaults: no TLS, no proxy, not streaming, no connection limit, 30 s idle
   * timeout, persistent connections, HTTP/1 on and HTTP/2 off.
   */
  public static class Builder {

    private String name;
    private TlsContextFactory tlsContextFactory;
    private ProxyConfig proxyConfig;
    private boolean streaming;
    private int maxConnections = -1;
    private int connectionIdleTimeout = 30000;
    private boolean usePersistentConnections = true;
    private Http1ProtocolConfig http1ProtocolConfig = new Http1ProtocolConfig(true);
    private Http2ProtocolConfig http2ProtocolConfig = new Http2ProtocolConfig(false);

    public Builder() {}

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setTlsContextFactory(TlsContextFactory tlsContextFactory) {
      this.tlsContextFactory = tlsContextFactory;
      return this;
    }

    public Builder setProxyConfig(ProxyConfig proxyConfig) {
      this.proxyConfig = proxyConfig;
      return this;
    }

    public Builder setStreaming(boolean streaming) {
      this.streaming = streaming;
      return this;
    }

    public Builder setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
      return this;
    }

    public Builder setConnectionIdleTimeout(int connectionIdleTimeout) {
      this.connectionIdleTimeout = connectionIdleTimeout;
      return this;
    }

    public Builder setUsePersistentConnections(boolean usePersistentConnections) {
      this.usePersistentConnections = usePersistentConnections;
      return this;
    }

    public Builder setHttp1Config(Http1ProtocolConfig http1ProtocolConfig) {
      this.http1ProtocolConfig = http1ProtocolConfig;
      return this;
    }

    public Builder setHttp2Config(Http2ProtocolConfig http2ProtocolConfig) {
      this.http2ProtocolConfig = http2ProtocolConfig;
      return this;
    }

    public HttpClientConfiguration build() {
      return new HttpClientConfiguration(this);
    }
  }
}
