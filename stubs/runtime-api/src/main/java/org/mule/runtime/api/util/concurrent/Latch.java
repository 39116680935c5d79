/* Stand-in for the host runtime's API type Latch, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.util.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot latch: {@link #release()} opens it for every waiter.
 */
public class Latch extends CountDownLatch {

  public Latch() {
    super(1);
  }

  public void release() {
    countDown();
  }
}
