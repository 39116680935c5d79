/* Stand-in for the host runtime's API type HttpRequestContext, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.request;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * A request received by a server, with where it came in.
 */
public class HttpRequestContext {

  private final HttpRequest request;
  private final String scheme;

  /**
   * @param scheme "http" or "https"
   */
  public HttpRequestContext(HttpRequest request, String scheme) {
    this.request = request;
    this.scheme = scheme;
  }

  public HttpRequest getRequest() {
    return request;
  }

  /**
   * @return "http" or "https".
   */
  public String getScheme() {
    return scheme;
  }
}
