/* Stand-in for the host runtime's API type ServerCreationException, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

/**
 * Thrown when an {@link HttpServer} can't be created.
 */
public class ServerCreationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServerCreationException(String message) {
    super(message);
  }

  public ServerCreationException(String message, Throwable cause) {
    super(message, cause);
  }
}
