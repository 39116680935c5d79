/* Stand-in for the host runtime's API type HttpEntity, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

import static java.util.Collections.emptyList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;

/**
 * The body of an HTTP message.
 */
public interface HttpEntity {

  /**
   * @return whether the content is a stream to be read as it arrives, rather than bytes already held.
   */
  boolean isStreaming();

  /**
   * @return whether the body is made of {@link HttpPart}s.
   */
  default boolean isComposed() {
    return false;
  }

  /**
   * @return the content as a stream.
   */
  InputStream getContent();

  /**
   * @return the whole content; reading a stream consumes it.
   */
  byte[] getBytes() throws IOException;

  /**
   * @return the parts of a composed body; empty otherwise.
   */
  default Collection<HttpPart> getParts() {
    return emptyList();
  }

  /**
   * @return the content length in bytes, when known.
   */
  Optional<Long> getLength();

  /**
   * @return the content length in bytes, when known; the same as {@link #getLength()}.
   */
  default OptionalLong getBytesLength() {
    Optional<Long> length = getLength();
    return length.isPresent() ? OptionalLong.of(length.get()) : OptionalLong.empty();
  }

  /**
   * @return whether the content can be consumed through {@link #onData(Consumer)}.
   */
  default boolean isReactive() {
    return false;
  }

  /**
   * Registers the consumer of the content, as it arrives.
   *
   * @throws UnsupportedOperationException if this entity is not {@link #isReactive() reactive}
   */
  default EntitySubscription onData(Consumer<ByteBuffer> consumer) {
    throw new UnsupportedOperationException("This entity can't be consumed reactively");
  }

  /**
   * Registers a callback run once the content is complete, with the trailers (empty if none) or the error. For an entity
   * that is not fed, the callback runs right away with no trailers.
   */
  default void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
    completionCallback.accept(MultiMap.emptyMultiMap(), null);
  }
}
