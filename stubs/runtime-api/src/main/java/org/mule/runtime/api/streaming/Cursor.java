/* Stand-in for the host runtime's API type Cursor, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.streaming;

import java.io.IOException;

/**
 * A stream that can be moved back to an earlier position and read again.
 */
public interface Cursor {

  /**
   * Moves to {@code position}, so the next read starts there.
   */
  void seek(long position) throws IOException;
}
