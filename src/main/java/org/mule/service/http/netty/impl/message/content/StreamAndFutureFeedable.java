/*
 * Copies each fed buffer into the stream. An error cancels the stream and fails the trailers
 * future. A normal end closes the stream before completing the future, so whoever waits on the
 * trailers sees the body already closed.
 */
package org.mule.service.http.netty.impl.message.content;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.Feedable;
import org.mule.service.http.netty.impl.streaming.CancelableOutputStream;

/**
 * A {@link Feedable} that writes the fed data to a stream and completes a trailers future once the data ends.
 */
public class StreamAndFutureFeedable implements Feedable {

  private final CancelableOutputStream stream;
  private final CompletableFuture<MultiMap<String, String>> trailers;

  public StreamAndFutureFeedable(CancelableOutputStream stream, CompletableFuture<MultiMap<String, String>> trailers) {
    this.stream = stream;
    this.trailers = trailers;
  }

  @Override
  public void feed(ByteBuffer data) throws IOException {
    byte[] bytes = new byte[data.remaining()];
    // Consumes the buffer's remaining bytes and advances its position.
    data.get(bytes);
    stream.write(bytes, 0, bytes.length);
  }

  @Override
  public void error(Exception exception) {
    stream.cancel(exception);
    trailers.completeExceptionally(exception);
  }

  @Override
  public void complete() throws IOException {
    completeWithTrailers(MultiMap.emptyMultiMap());
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> mapTrailers) throws IOException {
    // If closing throws, the trailers future is left incomplete.
    stream.close();
    trailers.complete(mapTrailers);
  }
}
