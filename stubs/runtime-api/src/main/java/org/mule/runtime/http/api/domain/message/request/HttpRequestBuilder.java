/* Stand-in for the host runtime's API type HttpRequestBuilder, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.message.request;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Objects;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.http.api.domain.HttpProtocol;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * Builds an {@link HttpRequest}. Defaults: method GET, protocol HTTP/1.1, empty body, no headers. The URI is required.
 */
public class HttpRequestBuilder {

  private URI uri;
  private String method = "GET";
  private HttpProtocol protocol = HttpProtocol.HTTP_1_1;
  private HttpEntity entity = new EmptyHttpEntity();
  private final MultiMap<String, String> headers = new CaseInsensitiveMultiMap(false);

  HttpRequestBuilder() {}

  /**
   * @param uri an absolute URI, including any query
   */
  public HttpRequestBuilder uri(String uri) {
    this.uri = URI.create(uri);
    return this;
  }

  public HttpRequestBuilder method(String method) {
    this.method = method;
    return this;
  }

  public HttpRequestBuilder protocol(HttpProtocol protocol) {
    this.protocol = protocol;
    return this;
  }

  public HttpRequestBuilder entity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  /**
   * Adds a value to the header, keeping the earlier ones.
   */
  public HttpRequestBuilder addHeader(String name, String value) {
    headers.put(name, value);
    return this;
  }

  /**
   * Adds every value to the header, keeping the earlier ones.
   */
  public HttpRequestBuilder addHeaders(String name, Collection<String> values) {
    headers.putAll(name, values);
    return this;
  }

  public HttpRequest build() {
    Objects.requireNonNull(uri, "The URI of the request must be set");
    MultiMap<String, String> builtHeaders = new CaseInsensitiveMultiMap(false);
    builtHeaders.putAll(headers);
    return new BuiltHttpRequest(uri, method, protocol, entity, builtHeaders, parseQuery(uri.getRawQuery()));
  }

  private static MultiMap<String, String> parseQuery(String rawQuery) {
    MultiMap<String, String> params = new MultiMap<>();
    if (rawQuery == null || rawQuery.isEmpty()) {
      return params;
    }
    for (String pair : rawQuery.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
    }
    return params;
  }

  private static final class BuiltHttpRequest implements HttpRequest {

    private final URI uri;
    private final String method;
    private final HttpProtocol protocol;
    private final HttpEntity entity;
    private final MultiMap<String, String> headers;
    private final MultiMap<String, String> queryParams;

    private BuiltHttpRequest(URI uri, String method, HttpProtocol protocol, HttpEntity entity,
                             MultiMap<String, String> headers, MultiMap<String, String> queryParams) {
      this.uri = uri;
      this.method = method;
      this.protocol = protocol;
      this.entity = entity;
      this.headers = headers;
      this.queryParams = queryParams;
    }

    @Override
    public URI getUri() {
      return uri;
    }

    @Override
    public String getPath() {
      String path = uri.getPath();
      return path == null || path.isEmpty() ? "/" : path;
    }

    @Override
    public String getMethod() {
      return method;
    }

    @Override
    public HttpProtocol getProtocol() {
      return protocol;
    }

    @Override
    public MultiMap<String, String> getQueryParams() {
      return queryParams;
    }

    @Override
    public MultiMap<String, String> getHeaders() {
      return headers;
    }

    @Override
    public Collection<String> getHeaderNames() {
      return headers.keySet();
    }

    @Override
    public String getHeaderValue(String headerName) {
      return headers.get(headerName);
    }

    @Override
    public HttpEntity getEntity() {
      return entity;
    }

    @Override
    public String toString() {
      return "HttpRequest{" + method + " " + uri + " " + protocol + ", headers=" + headers + "}";
    }
  }
}
