/* Stand-in for the host runtime's API type HttpServer, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

import java.io.IOException;
import java.util.Collection;

import org.mule.runtime.http.api.HttpConstants.Protocol;

/**
 * An HTTP server. Lifecycle: {@link #start()}, {@link #stop()}, then {@link #dispose()}.
 */
public interface HttpServer {

  /**
   * Binds the server and starts accepting connections.
   */
  void start() throws IOException;

  /**
   * Stops accepting connections and lets the ongoing requests finish.
   *
   * @return this server
   */
  HttpServer stop();

  /**
   * Releases every resource of the server.
   */
  void dispose();

  /**
   * @return {@link Protocol#HTTPS} when TLS is configured, {@link Protocol#HTTP} otherwise.
   */
  Protocol getProtocol();

  /**
   * Routes requests to {@code path}, with any method, to {@code handler}.
   */
  RequestHandlerManager addRequestHandler(String path, RequestHandler handler);

  /**
   * Routes requests to {@code path} with one of {@code methods} to {@code handler}.
   */
  RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler handler);
}
