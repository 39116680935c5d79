/*
 * Wraps a request decoded by Netty, with its body, as the runtime's request type. Path and query
 * come from a QueryStringDecoder built once in the constructor. Headers and query parameters are
 * copied on first use into immutable maps and cached, under the object's lock. getHeaderValue and
 * containsHeader read Netty's headers directly instead. getUri rebuilds an absolute URI from the
 * scheme and the Host header, or the local address, when the request line carries only a path.
 */
package org.mule.service.http.netty.impl.message;

import static io.netty.handler.codec.http.HttpHeaderNames.HOST;
import static org.mule.runtime.http.api.server.HttpServerProperties.PRESERVE_HEADER_CASE;

import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.http.api.domain.HttpProtocol;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * A request received by the server, as its handler sees it: the decoded Netty request with its body.
 */
public class NettyHttpMessage implements HttpRequest {

  /**
   * Every accessor reads from this request, so changes made to it later show up in the method, URI
   * and header lookups.
   */
  private final io.netty.handler.codec.http.HttpRequest nettyRequest;
  private final HttpEntity entity;
  private final String scheme;
  private final InetSocketAddress localAddress;
  private final boolean http2Stream;
  private final QueryStringDecoder decodedUri;
  private MultiMap<String, String> headers;
  private MultiMap<String, String> queryParams;

  /**
   * @param scheme       "http" or "https"
   * @param localAddress where the request came in, for the URI of a request without Host
   * @param http2Stream  whether the request came as an HTTP/2 stream, which Netty converts to an HTTP/1.1 request
   */
  public NettyHttpMessage(io.netty.handler.codec.http.HttpRequest nettyRequest, HttpEntity entity, String scheme,
                          InetSocketAddress localAddress, boolean http2Stream) {
    this.nettyRequest = nettyRequest;
    this.entity = entity;
    this.scheme = scheme;
    this.localAddress = localAddress;
    this.http2Stream = http2Stream;
    this.decodedUri = new QueryStringDecoder(nettyRequest.uri());
  }

  @Override
  public URI getUri() {
    String uri = nettyRequest.uri();
    if (uri.startsWith("/")) {
      String host = nettyRequest.headers().get(HOST);
      if (host == null) {
        // With no Host, as in an HTTP/1.0 request, the address the connection came in on stands in
        // as the authority.
        host = localAddress.getHostString() + ":" + localAddress.getPort();
      }
      uri = scheme + "://" + host + uri;
    }
    return URI.create(uri);
  }

  @Override
  public String getPath() {
    return decodedUri.path();
  }

  @Override
  public String getMethod() {
    return nettyRequest.method().name();
  }

  @Override
  public HttpProtocol getProtocol() {
    // Netty converts HTTP/2 streams into HTTP/1.1 objects, so only this flag can tell HTTP/2
    // apart.
    if (http2Stream) {
      return HttpProtocol.HTTP_2;
    }
    // Any version other than 1.0 is reported as 1.1.
    return nettyRequest.protocolVersion().equals(HttpVersion.HTTP_1_0) ? HttpProtocol.HTTP_1_0 : HttpProtocol.HTTP_1_1;
  }

  @Override
  public synchronized MultiMap<String, String> getQueryParams() {
    // Built on the first call only; later calls return the same immutable map. Each key keeps all
    // its values in order.
    if (queryParams == null) {
      MultiMap<String, String> params = new MultiMap<>();
      for (Map.Entry<String, List<String>> param : decodedUri.parameters().entrySet()) {
        params.putAll(param.getKey(), param.getValue());
      }
      queryParams = params.toImmutableMultiMap();
    }
    return queryParams;
  }

  @Override
  public synchronized MultiMap<String, String> getHeaders() {
    if (headers == null) {
      // Copied once from Netty's headers into a case-insensitive map that later calls share.
      MultiMap<String, String> collected = new CaseInsensitiveMultiMap(!PRESERVE_HEADER_CASE);
      nettyRequest.headers().forEach(header -> collected.put(header.getKey(), header.getValue()));
      headers = collected.toImmutableMultiMap();
    }
    return headers;
  }

  @Override
  public Collection<String> getHeaderNames() {
    return getHeaders().keySet();
  }

  @Override
  public String getHeaderValue(String headerName) {
    // Bypasses the cached map: Netty matches the name ignoring case and gives its first value, or
    // null.
    return nettyRequest.headers().get(headerName);
  }

  /**
   * @return whether the request has the header, ignoring the case of its name.
   */
  public boolean containsHeader(String headerName) {
    return nettyRequest.headers().contains(headerName);
  }

  @Override
  public HttpEntity getEntity() {
    return entity;
  }

  @Override
  public String toString() {
    // Shows the request-line URI as received, not the absolute one getUri builds.
    return "NettyHttpMessage{" + getMethod() + " " + nettyRequest.uri() + " " + nettyRequest.protocolVersion() + "}";
  }
}
