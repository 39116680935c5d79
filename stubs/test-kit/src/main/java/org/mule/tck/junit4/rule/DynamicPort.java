/* Stand-in for the host runtime's test kit type of this name: a free port for each test class. */
package org.mule.tck.junit4.rule;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Finds a free port when created and publishes it in a system property while each test runs.
 */
public class DynamicPort extends SystemProperty {

  private static final Set<Integer> GIVEN = ConcurrentHashMap.newKeySet();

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
   * A port that was free a moment ago on the loopback interface, and none given before. It is taken below 32768, where
   * the system's range for the local ports of client connections starts, so that no connection of a test takes it
   * before the server of a later test binds it.
   */
  public static int findFreePort() {
    while (true) {
      int port = ThreadLocalRandom.current().nextInt(10000, 32768);
      if (GIVEN.add(port)) {
        try (ServerSocket socket = new ServerSocket(port)) {
          return port;
        } catch (IOException e) {
          // In use: another one is tried
        }
      }
    }
  }
}
