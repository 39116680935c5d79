/* Stand-in for the host runtime's API type Service, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.service;

/**
 * A service loaded by the host runtime. The host calls {@link #start()} before use and {@link #stop()} when done.
 */
public interface Service {

  String getName();

  default void start() throws Exception {
    // Nothing to do by default
  }

  default void stop() throws Exception {
    // Nothing to do by default
  }
}
