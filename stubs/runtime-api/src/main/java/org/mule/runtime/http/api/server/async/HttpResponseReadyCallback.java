/* Stand-in for the host runtime's API type HttpResponseReadyCallback, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server.async;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Where a {@link org.mule.runtime.http.api.server.RequestHandler} hands its response.
 */
public interface HttpResponseReadyCallback {

  /**
   * Sends {@code response}; {@code statusCallback} is told whether it was sent.
   */
  void responseReady(HttpResponse response, ResponseStatusCallback statusCallback);
}
