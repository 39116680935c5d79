/* Stand-in for the host runtime's test kit type of this name: a free port for each test class. */
package org.mule.tck.junit4.rule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/**
 * Finds a free port when created and publishes it in a system property while each test runs.
 */
public class DynamicPort extends SystemProperty {

  private final int number;

  public DynamicPort(String systemPropertyName) {
    this(systemPropertyName, findFreePort());
  }

  private DynamicPort(String systemPropertyName, int number) {
    super(systemPropertyName, String.valueOf(number));
    this.number = number;
  }

  public int getNumber() {
    return number;
  }

  /**
   * A port that was free a moment ago on the loopback interface.
   */
  public static int findFreePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      socket.setReuseAddress(true);
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
