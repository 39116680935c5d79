/* Stand-in for the host runtime's API type AuthHeaderFactory, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client.proxy;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Produces the Proxy-Authorization header values of a custom proxy authentication exchange.
 */
public interface AuthHeaderFactory {

  /**
   * @return whether the exchange is over, so no more headers are needed.
   */
  boolean hasFinished();

  /**
   * @param response the last proxy response, or {@code null} before the first request
   * @return the next header value; a {@code null} value means no header is sent
   */
  CompletableFuture<String> generateHeader(HttpResponse response);
}
