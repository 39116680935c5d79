/* Stand-in for the host runtime's API type HttpRequestContext, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.request;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * A request received by a server.
 */
public class HttpRequestContext {

  private final HttpRequest request;

  public HttpRequestContext(HttpRequest request) {
    this.request = request;
  }

  public HttpRequest getRequest() {
    return request;
  }
}
