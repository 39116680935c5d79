/* Stand-in for the host runtime's API type RequestHandlerManager, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

/**
 * Controls a {@link RequestHandler} registration: requests reach the handler only while it is started.
 */
public interface RequestHandlerManager {

  void start();

  void stop();

  /**
   * Removes the registration.
   */
  void dispose();
}
