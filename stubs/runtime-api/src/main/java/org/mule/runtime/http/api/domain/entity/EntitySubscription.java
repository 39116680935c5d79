/* Stand-in for the host runtime's API type EntitySubscription, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

/**
 * The registration of a content consumer; see {@link HttpEntity#onData}.
 */
@FunctionalInterface
public interface EntitySubscription {

  /**
   * Stops the delivery of content.
   */
  void cancel();
}
