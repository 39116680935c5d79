/* Stand-in for the host runtime's API type HttpRequest, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.util.Collection;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.HttpProtocol;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * An HTTP request, made with {@link #builder()} or received by a server.
 */
public interface HttpRequest {

  static HttpRequestBuilder builder() {
    return new HttpRequestBuilder();
  }

  /**
   * @return the full URI, including the query.
   */
  URI getUri();

  /**
   * @return the decoded path of the URI.
   */
  String getPath();

  /**
   * @return the method name, e.g. "GET".
   */
  String getMethod();

  HttpProtocol getProtocol();

  /**
   * @return the decoded query parameters of the URI.
   */
  MultiMap<String, String> getQueryParams();

  /**
   * @return the headers; names are looked up ignoring case.
   */
  MultiMap<String, String> getHeaders();

  Collection<String> getHeaderNames();

  /**
   * @return the first value of the header, ignoring the case of its name, or {@code null} if absent.
   */
  String getHeaderValue(String headerName);

  HttpEntity getEntity();
}
