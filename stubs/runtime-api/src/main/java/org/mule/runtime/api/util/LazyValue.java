/* Stand-in for the host runtime's API type LazyValue, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.util;

import java.util.function.Supplier;

/**
 * A value computed on the first {@link #get()} and cached afterwards. Thread-safe.
 */
public class LazyValue<T> implements Supplier<T> {

  private final Object lock = new Object();
  private Supplier<T> supplier;
  private volatile boolean computed;
  private T value;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  @Override
  public T get() {
    if (!computed) {
      synchronized (lock) {
        if (!computed) {
          value = supplier.get();
          supplier = null;
          computed = true;
        }
      }
    }
    return value;
  }
}
