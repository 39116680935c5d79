/* Stand-in for the host runtime's API type IOUtils, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.core.api.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Stream helpers.
 */
public final class IOUtils {

  private IOUtils() {
    // Static utility
  }

  /**
   * Reads {@code input} to its end and decodes it as UTF-8. The stream is not closed.
   *
   * @throws UncheckedIOException if reading fails
   */
  public static String toString(InputStream input) {
    try {
      return new String(input.readAllBytes(), UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
