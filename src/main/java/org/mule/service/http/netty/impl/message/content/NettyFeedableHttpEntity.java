package org.mule.service.http.netty.impl.message.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.EntitySubscription;
import org.mule.runtime.http.api.domain.entity.FeedableHttpEntity;
import org.mule.service.http.netty.impl.streaming.BlockingBidirectionalStream;
import org.mule.service.http.netty.impl.streaming.ReadPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Sinks;

/**
 * A Netty version of {@link FeedableHttpEntity}
 * <p>
 * The way of working of this class is that its reader can consume it either as an {@link InputStream} using
 * {@link FeedableHttpEntity#getContent()} or reactively by subscribing to {@link #onData}.
 * These are mutually exclusive way of accessing the feeder bytes: the consumer has to choose one of the two and once done it is
 * a final decision.
 * </p>
 */
public class NettyFeedableHttpEntity implements FeedableHttpEntity {

  public static final long UNKNOWN_CONTENT_LENGTH = -1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(NettyFeedableHttpEntity.class);

  /**
   * The length of the content provided in this entity, or {@value #UNKNOWN_CONTENT_LENGTH} if unknown. If unknown,
   * {@link #getBytesLength()} and {@link #getLength()} return empty objects.
   */
  private final long contentLength;

  /**
   * Completed with the trailers once this entity is completed, or exceptionally with the error fed to it or if the piped
   * stream fails.
   */
  private final CompletableFuture<MultiMap<String, String>> futureTrailers;

  private final Sinks.Many<ByteBuffer> dataSink;

  private final Object consumptionLock = new Object();

  /**
   * Indicates the mode chosen by the reader of this entity.
   */
  private ConsumptionMode consumptionMode;

  private InputStream asInputStream;


  private final Object completionLock = new Object();

  private boolean isCompleted;

  private boolean closedFromReader = false;

  /**
   * The error fed to this entity, if any. Further feeding fails with it, and further completion is rejected.
   */
  private Exception savedError;

  private final Runnable onDownstreamCancelled;

  private final ReadPolicy readPolicy;

  /**
   * How many bytes fed to the sink have not yet been taken by the reader. It is incremented in {@link #feed(ByteBuffer)} and
   * decremented once the reader takes a buffer.
   * <p>
   * It is handed to the {@link ReadPolicy} only while {@link #bidiStreamDrivesPolicy} is {@code false}; when the content is
   * consumed as an {@link InputStream}, the {@link BlockingBidirectionalStream} drives the policy itself, and reporting this
   * counter too would count the same payload twice.
   */
  private final AtomicLong sinkBufferedBytes = new AtomicLong(0L);

  /**
   * {@code true} once the content is consumed as an {@link InputStream} through a {@link BlockingBidirectionalStream}, which
   * then drives the {@link ReadPolicy}. In this mode {@link #feed(ByteBuffer)} does not report buffered bytes to the policy.
   */
  private volatile boolean bidiStreamDrivesPolicy = false;

  public NettyFeedableHttpEntity() {
    this(UNKNOWN_CONTENT_LENGTH);
  }

  public NettyFeedableHttpEntity(long contentLength) {
    this(contentLength, null);
  }

  public NettyFeedableHttpEntity(long contentLength, Runnable onDownstreamCancelled) {
    this(contentLength, onDownstreamCancelled, ReadPolicy.NO_OP);
  }

  public NettyFeedableHttpEntity(long contentLength, Runnable onDownstreamCancelled, ReadPolicy readPolicy) {
    this.contentLength = contentLength;
    this.consumptionMode = ConsumptionMode.NOT_YET_CONSUMED;
    this.futureTrailers = new CompletableFuture<>();
    // A unicast sink takes a single subscriber, so the input-stream and reactive modes exclude
    // each other. Data fed before a reader subscribes is buffered until it does.
    this.dataSink = Sinks.many().unicast().<ByteBuffer>onBackpressureBuffer();
    this.onDownstreamCancelled = onDownstreamCancelled;
    this.readPolicy = readPolicy == null ? ReadPolicy.NO_OP : readPolicy;
  }

  @Override
  public boolean isStreaming() {
    return consumptionMode.allowsStreaming;
  }

  @Override
  public boolean isReactive() {
    return consumptionMode.allowsReactive;
  }

  @Override
  public InputStream getContent() {
    synchronized (consumptionLock) {
      // Holding consumptionLock makes picking the mode atomic. Repeated calls return the same
      // stream.
      return switch (consumptionMode) {
        case NOT_YET_CONSUMED, AS_INPUT_STREAM -> getOrCreateInputStream();
        case AS_REACTIVE -> throw new IllegalStateException("This entity is being consumed reactively");
      };
    }
  }

  private InputStream getOrCreateInputStream() {
    if (asInputStream == null) {
      consumptionMode = ConsumptionMode.AS_INPUT_STREAM;

      BlockingBidirectionalStream bidirectionalStream = new BlockingBidirectionalStream(readPolicy);

      dataSink
          .asFlux()
          .doOnNext(data -> {
            // Copies into an array for the stream write. This advances the buffer's position, so
            // the buffer is consumed.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            // The bidirectional stream drives the read policy in this mode, so only the sink counter is updated here.
            sinkBufferedBytes.addAndGet(-bytes.length);
            LOGGER.debug("Feeding piped entity with {} bytes", bytes.length);
            try {
              bidirectionalStream.write(bytes, 0, bytes.length);
            } catch (IOException e) {
              // A failed write ends reading. Upstream is notified, and later feed() calls fail
              // with IllegalStateException.
              callOnDownstreamCancelled();
              synchronized (completionLock) {
                closedFromReader = true;
              }
              // Throwing here makes the flux signal an error, which runs the doOnError step below.
              throw new RuntimeException(e);
            }
          })
          .doOnError(error -> {
            LOGGER.debug("Canceling piped entity", error);
            // Don't let the whenComplete hanging, it will never be called
            futureTrailers.completeExceptionally(error);
            bidirectionalStream.cancel(error);
          })
          .doOnComplete(() -> {
            LOGGER.debug("Completing piped entity successfully");
            // Closing tells the reader that the stream has ended.
            bidirectionalStream.close();
          })
          .subscribe();

      // Set before the input stream is handed out, so that feed() stops reporting the sink counter to the shared policy
      // before the reader can start reading.
      this.bidiStreamDrivesPolicy = true;

      asInputStream = bidirectionalStream.getInputStream();
    }
    return asInputStream;
  }

  @Override
  public byte[] getBytes() throws IOException {
    // Switches the entity to input-stream mode, and fails if it is already consumed reactively.
    return IOUtils.toByteArray(getContent());
  }

  public Optional<Long> getLength() {
    return contentLength == UNKNOWN_CONTENT_LENGTH ? Optional.empty() : Optional.of(contentLength);
  }

  @Override
  public OptionalLong getBytesLength() {
    return contentLength == UNKNOWN_CONTENT_LENGTH ? OptionalLong.empty() : OptionalLong.of(contentLength);
  }

  @Override
  public void feed(ByteBuffer data) throws IOException {
    // completionLock keeps feeding, error, completion and reader cancellation from interleaving,
    // so no data is emitted after a terminal signal.
    synchronized (completionLock) {
      checkIsOpen();
      final int fed = data.remaining();
      LOGGER.debug("Feeding entity with {} bytes", fed);
      // Counted and reported before the emission, since a subscribed reader takes the buffer during it.
      // Example: feeding 100 and then 50 bytes with no reads gives a depth of 150. If the reader
      // then takes the 100-byte buffer, onDrained reports 50.
      long depth = sinkBufferedBytes.addAndGet(fed);
      // Only drive the read policy when the sink is the source of buffered depth. When consumed as an InputStream, the
      // bidirectional stream reports to the same policy itself, and reporting the sink counter here too would count the
      // same payload twice.
      if (!bidiStreamDrivesPolicy) {
        readPolicy.onBuffered(depth);
      }
      Sinks.EmitResult res = dataSink.tryEmitNext(data);
      LOGGER.debug("Feed result: {}", res);
    }
  }

  /**
   * Checks run in a fixed order. A reader close gives IllegalStateException, completion gives
   * IOException, and a saved error is rethrown as is when it is an IOException or
   * RuntimeException; any other error is wrapped in an IOException.
   */
  private void checkIsOpen() throws IOException {
    if (closedFromReader) {
      throw new IllegalStateException("HTTP Entity was closed from reader side");
    }
    if (isCompleted) {
      throw new IOException("This entity is already completed");
    }
    if (savedError instanceof IOException ioException) {
      throw ioException;
    }
    if (savedError instanceof RuntimeException runtimeException) {
      throw runtimeException;
    }
    if (savedError != null) {
      throw new IOException(savedError);
    }
  }

  /**
   * Allowed once, and only before completion; otherwise IllegalStateException. Later feed() calls
   * then fail with this error.
   */
  @Override
  public void error(Exception error) {
    synchronized (completionLock) {
      checkNotCompleted();
      savedError = error;
      LOGGER.debug("Marking entity with error", error);
      futureTrailers.completeExceptionally(error);
      Sinks.EmitResult res = dataSink.tryEmitError(error);
      LOGGER.debug("Emit error result: {}", res);
      // Terminal: the read policy is no longer needed.
      readPolicy.terminate();
    }
  }

  private void checkNotCompleted() {
    if (isCompleted) {
      throw new IllegalStateException("This entity is already completed");
    } else if (savedError != null) {
      throw new IllegalStateException("This entity has already been marked with an error", savedError);
    }
  }

  @Override
  public void complete() {
    // Completing without trailers hands callbacks an empty map.
    completeWithTrailers(MultiMap.emptyMultiMap());
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> trailers) {
    synchronized (completionLock) {
      checkNotCompleted();
      // Set under the lock before emitting, so a feed() waiting on the lock fails afterwards.
      isCompleted = true;
      LOGGER.atDebug().log(() -> "Completing HTTP entity with " + trailers.size() + " trailers");
      // The future is completed before the sink, so onComplete callbacks get the trailers
      // whichever way the content is read.
      futureTrailers.complete(trailers);
      Sinks.EmitResult res = dataSink.tryEmitComplete();
      LOGGER.debug("Emit complete result: {}", res);
      // Terminal: the read policy is no longer needed.
      readPolicy.terminate();
    }
  }

  @Override
  public void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
    LOGGER.debug("Registering a callback for the entity completion");
    // A callback registered after the future is done runs right away.
    futureTrailers.whenComplete(completionCallback);
  }

  @Override
  public EntitySubscription onData(Consumer<ByteBuffer> consumer) {
    synchronized (consumptionLock) {
      return switch (consumptionMode) {
        case NOT_YET_CONSUMED -> registerDataConsumer(consumer);
        case AS_INPUT_STREAM -> throw new IllegalStateException("This entity is being consumed as an input stream");
        case AS_REACTIVE -> throw new IllegalStateException("A consumer has already been registered for this entity");
        default -> throw new IllegalStateException("Unknown consumption mode " + consumptionMode);
      };
    }
  }

  private EntitySubscription registerDataConsumer(Consumer<ByteBuffer> consumer) {
    // Set under consumptionLock, so a later onData() or getContent() call fails.
    consumptionMode = ConsumptionMode.AS_REACTIVE;
    // The drained count reads remaining() before the consumer sees the buffer, because the
    // consumer may advance the buffer's position.
    Disposable disposable = dataSink.asFlux()
        .doOnNext(data -> readPolicy.onDrained(sinkBufferedBytes.addAndGet(-data.remaining())))
        .doOnNext(consumer)
        .subscribe();
    // Cancelling disposes the subscription and marks the entity closed, so a later feed() throws.
    // It takes completionLock so it cannot interleave with feed().
    return () -> {
      synchronized (completionLock) {
        disposable.dispose();
        closedFromReader = true;
        callOnDownstreamCancelled();
      }
    };
  }

  /**
   * Exceptions from the callback are only logged, so the cancel and error paths still carry on.
   */
  private void callOnDownstreamCancelled() {
    if (onDownstreamCancelled != null) {
      try {
        onDownstreamCancelled.run();
      } catch (Exception e) {
        LOGGER.debug("Error cancelling upstream subscription", e);
      }
    }
  }

  /**
   * The flags tell which kind of access is still possible. Once a mode is chosen, only that one
   * stays open.
   */
  private enum ConsumptionMode {

    AS_INPUT_STREAM(true, false),
    AS_REACTIVE(false, true),
    // Before consumption, the entity can be used either in a blocking or reactive way
    NOT_YET_CONSUMED(true, true);

    public final boolean allowsStreaming;
    public final boolean allowsReactive;

    ConsumptionMode(boolean allowsStreaming, boolean allowsReactive) {
      this.allowsStreaming = allowsStreaming;
      this.allowsReactive = allowsReactive;
    }
  }
}
