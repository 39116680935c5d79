/* Stand-in for the host runtime's API type HttpServerFactory, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

/**
 * Creates {@link HttpServer}s.
 */
public interface HttpServerFactory {

  /**
   * @throws ServerCreationException if the server can't be created, e.g. its host can't be resolved
   */
  HttpServer create(HttpServerConfiguration configuration) throws ServerCreationException;
}
