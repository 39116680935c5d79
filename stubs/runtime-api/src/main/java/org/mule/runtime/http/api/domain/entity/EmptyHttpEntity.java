/* Stand-in for the host runtime's API type EmptyHttpEntity, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

import static java.util.concurrent.CompletableFuture.completedFuture;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.mule.runtime.api.util.MultiMap;

/**
 * A body with no content, possibly followed by trailers.
 */
public class EmptyHttpEntity implements HttpEntity {

  private static final byte[] NO_BYTES = new byte[0];

  private final CompletableFuture<MultiMap<String, String>> trailers;

  /**
   * An empty body with no trailers.
   */
  public EmptyHttpEntity() {
    this(completedFuture(MultiMap.emptyMultiMap()));
  }

  /**
   * @param trailers completed with the trailers that follow the (empty) body
   */
  public EmptyHttpEntity(CompletableFuture<MultiMap<String, String>> trailers) {
    this.trailers = trailers;
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(NO_BYTES);
  }

  @Override
  public byte[] getBytes() {
    return NO_BYTES;
  }

  @Override
  public Optional<Long> getLength() {
    return Optional.of(0L);
  }

  @Override
  public OptionalLong getBytesLength() {
    return OptionalLong.of(0L);
  }

  /**
   * Runs the callback once the trailers given to the constructor are known.
   */
  @Override
  public void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
    trailers.whenComplete(completionCallback);
  }
}
