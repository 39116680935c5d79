/*
 * Creates feedable HTTP entities, of unknown length or of a given length, each backed by a new
 * NettyFeedableHttpEntity.
 */
package org.mule.service.http.netty.impl.message.content;

import org.mule.runtime.http.api.domain.entity.EntityFactory;
import org.mule.runtime.http.api.domain.entity.FeedableHttpEntity;

public class NettyEntityFactory implements EntityFactory {

  public FeedableHttpEntity feedable() {
    return new NettyFeedableHttpEntity();
  }

  /**
   * A knownLength of -1 makes the entity report its length as unknown.
   */
  public FeedableHttpEntity feedable(long knownLength) {
    return new NettyFeedableHttpEntity(knownLength);
  }

}
