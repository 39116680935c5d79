/* Stand-in for the host runtime's API type RequestHandler, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;

/**
 * Handles the requests routed to it by an {@link HttpServer}.
 */
@FunctionalInterface
public interface RequestHandler {

  /**
   * @param requestContext the request
   * @param responseCallback where the response is handed once ready
   */
  void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback);
}
