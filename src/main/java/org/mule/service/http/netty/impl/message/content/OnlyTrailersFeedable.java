package org.mule.service.http.netty.impl.message.content;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.Feedable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link Feedable} of a response whose body is empty: fed data is dropped, and the end of the response completes the
 * trailers future.
 */
public class OnlyTrailersFeedable implements Feedable {

  private static final Logger LOGGER = LoggerFactory.getLogger(OnlyTrailersFeedable.class);

  private final CompletableFuture<MultiMap<String, String>> trailers;

  public OnlyTrailersFeedable(CompletableFuture<MultiMap<String, String>> trailers) {
    this.trailers = trailers;
  }

  @Override
  public void feed(ByteBuffer data) {
    // The body is empty, so anything fed is logged and discarded, never buffered.
    LOGGER.debug("Dropping {} bytes fed to a response with no body", data.remaining());
  }

  @Override
  public void error(Exception exception) {
    trailers.completeExceptionally(exception);
  }

  @Override
  public void complete() {
    // A plain end yields an empty trailers map. Only the first of complete, completeWithTrailers
    // and error settles the future; later calls have no effect.
    completeWithTrailers(MultiMap.emptyMultiMap());
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> mapTrailers) {
    trailers.complete(mapTrailers);
  }
}
