/* Stand-in for the host runtime's API type Feedable, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.mule.runtime.api.util.MultiMap;

/**
 * Something data is pushed into as it arrives, then completed or failed.
 */
public interface Feedable {

  void feed(ByteBuffer data) throws IOException;

  void error(Exception exception);

  /**
   * Completes with no trailers.
   */
  void complete() throws IOException;

  void completeWithTrailers(MultiMap<String, String> trailers) throws IOException;
}
