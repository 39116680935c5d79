/* Stand-in for the host runtime's API type FeedableHttpEntity, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

/**
 * An {@link HttpEntity} whose content is fed as it arrives.
 */
public interface FeedableHttpEntity extends HttpEntity, Feedable {
}
