/* Stand-in for the host runtime's API type HttpServerConfiguration, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.Http1ProtocolConfig;
import org.mule.runtime.http.api.Http2ProtocolConfig;

/**
 * Configuration of an {@link HttpServer}, made with a {@link Builder}.
 */
public class HttpServerConfiguration {

  private final String host;
  private final int port;
  private final String name;
  private final TlsContextFactory tlsContextFactory;
  private final long readTimeout;
  private final int connectionIdleTimeout;
  private final Http1ProtocolConfig http1Config;
  private final Http2ProtocolConfig http2Config;

  private HttpServerConfiguration(Builder builder) {
    this.host = builder.host;
    this.port = builder.port;
    this.name = builder.name;
    this.tlsContextFactory = builder.tlsContextFactory;
    this.readTimeout = builder.readTimeout;
    this.connectionIdleTimeout = builder.connectionIdleTimeout;
    this.http1Config = builder.http1Config;
    this.http2Config = builder.http2Config;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the TLS configuration, or {@code null} for plain HTTP.
   */
  public TlsContextFactory getTlsContextFactory() {
    return tlsContextFactory;
  }

  /**
   * @return how long, in milliseconds, to wait for request data before closing the connection.
   */
  public long getReadTimeout() {
    return readTimeout;
  }

  /**
   * @return how long, in milliseconds, an idle connection is kept open.
   */
  public int getConnectionIdleTimeout() {
    return connectionIdleTimeout;
  }

  public Http1ProtocolConfig getHttp1Config() {
    return http1Config;
  }

  public Http2ProtocolConfig getHttp2Config() {
    return http2Config;
  }

  /**
   * Builds an {@link HttpServerConfiguration}. Defaults: no TLS, 30 s read timeout, 30 s idle timeout, HTTP/1 and HTTP/2
   * both on.
   */
  public static class Builder {

    private String host;
    private int port;
    private String name;
    private TlsContextFactory tlsContextFactory;
    private long readTimeout = 30000L;
    private int connectionIdleTimeout = 30000;
    private Http1ProtocolConfig http1Config = new Http1ProtocolConfig(true);
    private Http2ProtocolConfig http2Config = new Http2ProtocolConfig(true);

    public Builder() {}

    public Builder setHost(String host) {
      this.host = host;
      return this;
    }

    public Builder setPort(int port) {
      this.port = port;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setTlsContextFactory(TlsContextFactory tlsContextFactory) {
      this.tlsContextFactory = tlsContextFactory;
      return this;
    }

    public Builder setReadTimeout(long readTimeout) {
      this.readTimeout = readTimeout;
      return this;
    }

    public Builder setConnectionIdleTimeout(int connectionIdleTimeout) {
      this.connectionIdleTimeout = connectionIdleTimeout;
      return this;
    }

    public Builder setHttp1Config(Http1ProtocolConfig http1Config) {
      this.http1Config = http1Config;
      return this;
    }

    public Builder setHttp2Config(Http2ProtocolConfig http2Config) {
      this.http2Config = http2Config;
      return this;
    }

    public HttpServerConfiguration build() {
      return new HttpServerConfiguration(this);
    }
  }
}
