/* Stand-in for the host runtime's API type EntityFactory, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

/**
 * Creates entities.
 */
public interface EntityFactory {

  /**
   * @return a new feedable entity of unknown length.
   */
  FeedableHttpEntity feedable();
}
