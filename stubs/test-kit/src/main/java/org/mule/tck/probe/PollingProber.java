/* Stand-in for the host runtime's test kit type of this name: polls a check until it holds. */
package org.mule.tck.probe;

import java.util.concurrent.Callable;

/**
 * Polls a check until it returns {@code true}; fails the test once the timeout has passed.
 */
public final class PollingProber {

  private static final long DEFAULT_TIMEOUT_MILLIS = 10000;
  private static final long DEFAULT_POLL_DELAY_MILLIS = 100;

  private PollingProber() {}

  public static void probe(Callable<Boolean> check) {
    probe(DEFAULT_TIMEOUT_MILLIS, DEFAULT_POLL_DELAY_MILLIS, check);
  }

  /**
   * A check that throws counts as not yet satisfied; the last failure is the cause of the final error.
   */
  public static void probe(long timeoutMillis, long pollDelayMillis, Callable<Boolean> check) {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    Throwable lastFailure = null;
    while (true) {
      try {
        if (Boolean.TRUE.equals(check.call())) {
          return;
        }
      } catch (Exception | AssertionError e) {
        lastFailure = e;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("Condition not met within " + timeoutMillis + " ms", lastFailure);
      }
      try {
        Thread.sleep(pollDelayMillis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new AssertionError("Interrupted while polling", e);
      }
    }
  }
}
