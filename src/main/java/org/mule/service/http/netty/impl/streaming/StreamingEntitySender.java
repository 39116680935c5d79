package org.mule.service.http.netty.impl.streaming;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalLong;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.service.http.netty.impl.server.ChannelPromises;
import org.mule.service.http.netty.impl.server.HttpWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that knows how to read the content of an {@link HttpEntity} and write it in chunks to a channel.
 * <p>It achieves this by sending "partial" content (that could not be the end of the stream) using the
 * {@link HttpWriter#writeContent(ByteBuf, boolean, boolean, ChannelPromise)}. Using this we can fill up the channel buffer and
 * check the amount of remaining writes that the buffer can actually hold using
 * {@link io.netty.channel.Channel#bytesBeforeUnwritable()}. For the last chunk (or empty content), we have a special logic
 * when we reach the end of stream that sends this content and marks this write as the last one.</p>
 * <p>If the entity passed in the constructor has an associated length, we can check if we are dealing with the
 * last chunk having the chunk length and bytes already sent. Otherwise, we keep trying to read each chunk size and we will
 * discover this when reading the chunk, or flushing the channel or reading the trailers, depending on the type of entity.
 * </p>
 */
public class StreamingEntitySender {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamingEntitySender.class);

  private static final String SELECTOR_TIMEOUT_KEY =
      "mule.timeoutToUseSelectorWhileStreamingResponseMillis";
  /**
   * The property is read in milliseconds and kept in nanoseconds, so the default 50 gives
   * 50,000,000 ns. It is parsed for each instance, and a non-numeric value makes the constructor
   * throw NumberFormatException.
   */
  private final long selectorTimeoutNanos =
      TimeUnit.NANOSECONDS.convert(Long.parseLong(System.getProperty(SELECTOR_TIMEOUT_KEY, "50")), TimeUnit.MILLISECONDS);

  public static final int ENTITY_STREAMING_BUFFER_SIZE = 8192;
  private static final int END_OF_STREAM = -1;

  private final ChannelHandlerContext ctx;
  private final int bufferSize;
  private final Runnable beforeWrite;
  private final StatusCallback statusCallback;
  private final InputStream contentAsInputStream;
  private final OptionalLong entityLength;
  private final HttpWriter writer;
  private final AtomicLong bytesAlreadySent;
  private final long initialNanos;
  private final Executor ioExecutor;
  private final HttpEntity entity;
  private final String channelId;

  /**
   * @param entity        an entity from which the bytes to stream as a response are read from
   * @param ctx           the context of the channel
   * @param beforeWrite   a callback to run before writing to the {@code ctx}
   * @param statusCallback   a callback based on the promises-like callback
   */
  public StreamingEntitySender(HttpEntity entity, ChannelHandlerContext ctx, Runnable beforeWrite, StatusCallback statusCallback,
                               Executor ioExecutor, HttpWriter writer) {
    this.ctx = ctx;
    this.contentAsInputStream = entity.getContent();
    this.entityLength = entity.getBytesLength();
    this.writer = writer;
    // This must come after entityLength is assigned, because the size depends on it.
    this.bufferSize = calculateBufferSize();
    this.beforeWrite = beforeWrite;
    this.statusCallback = statusCallback;
    // The counter is atomic because both the event loop and the IO executor thread update it.
    this.bytesAlreadySent = new AtomicLong(0);
    this.initialNanos = System.nanoTime();
    this.ioExecutor = ioExecutor;
    this.entity = entity;
    this.channelId = String.valueOf(ctx.channel().id());
  }

  public void sendContent() throws IOException {
    LOGGER.debug("[channelId={}] Send content started", channelId);

    if (bufferSize == 0) {
      LOGGER.debug("[channelId={}] bufferSize=0, sending trailing content and finishing", channelId);
      sendTrailingContentAndFinish(contentAsInputStream);
      return;
    }

    boolean continueSending = true;
    while (continueSending) {
      continueSending = readAndSendOneChunk(true, false);
    }
  }

  private boolean readAndSendOneChunk(boolean enableOffloadToIO, boolean alwaysFlush) throws IOException {
    // Returning false ends the event-loop loop in sendContent. From then on the IO task owns
    // reading and sending.
    if (enableOffloadToIO && shouldScheduleNextChunkToIO()) {
      boolean couldScheduleToIO = tryScheduleReadToIO();
      if (couldScheduleToIO) {
        LOGGER.debug("[channelId={}] Scheduled processing to IO executor, returning from event loop", channelId);
        return false;
      } else {
        LOGGER.debug("[channelId={}] Tried to schedule to IO executor but rejected, executing synchronously", channelId);
      }
    }

    byte[] buffer = new byte[bufferSize];
    int bytesActuallyRead = readChunk(contentAsInputStream, buffer);

    LOGGER.debug("[channelId={}] Partial read completed, bytesRead={}", channelId, bytesActuallyRead);

    // We don't have proof of being the last chunk, yet we are at the end of stream. We finish by just sending the trailing
    // content and finishing.
    if (END_OF_STREAM == bytesActuallyRead) {
      LOGGER.debug("[channelId={}] End of stream reached, flushing and sending empty trailing content", channelId);
      sendTrailingContentAndFinish(contentAsInputStream);
      return false;
    }

    ByteBuf content = ctx.alloc().buffer(bytesActuallyRead, bytesActuallyRead);
    content.writeBytes(buffer, 0, bytesActuallyRead);

    // The length check comes before the writability check, so a known last chunk is always sent
    // flushed and marked last, however full the channel is.
    boolean isLast = weKnowItIsTheLastChunk(bytesActuallyRead, bytesAlreadySent.get());

    if (isLast) {
      LOGGER.debug("[channelId={}] Last chunk detected, sending it", channelId);
      sendLastChunk(content, ChannelPromises.finishStreamingPromise(ctx, contentAsInputStream, statusCallback));
      bytesAlreadySent.addAndGet(bytesActuallyRead);
      return false;
    }

    long bytesBeforeUnwritable = ctx.channel().bytesBeforeUnwritable();
    LOGGER.debug("[channelId={}] Bytes before unwritable: {}", channelId, bytesBeforeUnwritable);

    // When this chunk fills the remaining writable space, the write is flushed and the loop stops.
    // Continuing is left to the promise that is built with this sender.
    if (!alwaysFlush && bytesActuallyRead >= bytesBeforeUnwritable) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
                     "[channelId={}] Channel buffer nearly full, bytesBeforeUnwritable={}, bytesToSend={}, writing with flush and registering a promise to resume",
                     channelId, bytesBeforeUnwritable, bytesActuallyRead);
      }

      // Counted before the write, since its promise may resume sending on the event loop at once.
      bytesAlreadySent.addAndGet(bytesActuallyRead);
      doWriteContent(content, ChannelPromises.resumePromise(ctx, statusCallback, this), true, false);
      return false;
    }

    LOGGER.debug("[channelId={}] Sending chunk of {} bytes", channelId, bytesActuallyRead);
    doWriteContent(content, ChannelPromises.promiseToCallback(ctx, statusCallback, false), alwaysFlush, false);
    bytesAlreadySent.addAndGet(bytesActuallyRead);

    return true;
  }

  private boolean shouldScheduleNextChunkToIO() throws IOException {
    // Elapsed time counts from construction, not from the last chunk. Once the timeout has passed,
    // every later check on the event loop asks to offload.
    long elapsedNanos = System.nanoTime() - initialNanos;
    // An available() of zero does not prove that read would block, but it is treated as if it
    // might, so the event loop is not stalled.
    boolean mayBlock = contentAsInputStream.available() == 0;
    return mayBlock || elapsedNanos >= selectorTimeoutNanos;
  }

  private boolean tryScheduleReadToIO() {
    try {
      LOGGER.debug("[channelId={}] Trying to schedule read and send in chunks to IO executor", channelId);
      this.ioExecutor.execute(() -> {
        try {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[channelId={}] Starting send in chunks on IO executor", channelId);
          }
          boolean continueSending = true;
          while (continueSending) {
            // If the handler is removed (its channel closed), the stream is closed and no status
            // callback is called.
            if (!ctx.isRemoved()) {
              // On the IO thread, offloading is turned off so the task never reschedules itself.
              // Every chunk is flushed and the writability branch is skipped, so this loop runs
              // until end of stream, the last chunk or a closed channel.
              continueSending = readAndSendOneChunk(false, true);
            } else {
              LOGGER.debug("[channelId={}] [IO executor] Channel is no longer active, closing stream", channelId);
              closeInputStream();
              continueSending = false;
            }
          }
        } catch (Exception e) {
          // Any failure on the IO thread is handled here rather than left to the executor: the
          // stream is closed and the status callback is told.
          LOGGER.debug("[channelId={}] [IO executor] Exception during send in chunks: {}", channelId, e.getMessage());
          closeInputStream();
          statusCallback.onFailure(e);
        }
      });
      return true;
    } catch (RejectedExecutionException ree) {
      // When the executor rejects the task, the caller reads this chunk synchronously on the event
      // loop.
      LOGGER.warn("[channelId={}] RejectedExecutionException when scheduling to IO executor", channelId);
      return false;
    }
  }

  // If the write fails, the content is released here and the promise fails with the exception.
  private void doWriteContent(ByteBuf content, ChannelPromise promise, boolean flush, boolean isLast) {
    try {
      this.beforeWrite.run();
      this.writer.writeContent(content, isLast, flush, promise);
    } catch (Exception e) {
      content.release();
      promise.tryFailure(e);
    }
  }

  private boolean weKnowItIsTheLastChunk(int bytesToSend, long bytesAlreadySent) {
    if (entityLength.isEmpty()) {
      return false;
    }

    // For example, with a length of 20000 and 16384 bytes already sent, a read of 3616 makes the
    // total 20000, which marks the last chunk. The >= also ends the stream once more bytes than
    // the declared length have been read.
    return bytesAlreadySent + bytesToSend >= entityLength.getAsLong();
  }

  private int calculateBufferSize() {
    // An unknown length uses 8192, and a length of 100 gives a 100-byte buffer. A length of 0
    // gives 0, which sends only the trailing content.
    return (int) Math.min(entityLength.orElse(ENTITY_STREAMING_BUFFER_SIZE), ENTITY_STREAMING_BUFFER_SIZE);
  }

  private void sendTrailingContentAndFinish(InputStream contentAsInputStream) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[channelId={}] sending trailers, totalBytesSent={}", channelId, bytesAlreadySent.get());
    }

    this.beforeWrite.run();
    this.entity.onComplete((trailers, throwable) -> {
      // With no trailers, an empty last content is written instead, so the message is still ended.
      final boolean hasTrailers = !trailers.isEmpty();
      LOGGER.debug("[channelId={}] onComplete callback, hasTrailers={}", channelId, hasTrailers);

      if (hasTrailers) {
        this.writer.writeTrailers(trailers,
                                  ChannelPromises.finishStreamingPromise(ctx, contentAsInputStream, statusCallback));
      } else {
        this.writer.writeContent(Unpooled.EMPTY_BUFFER, true, true,
                                 ChannelPromises.finishStreamingPromise(ctx, contentAsInputStream, statusCallback));
      }
    });
  }

  private void sendLastChunk(ByteBuf content, ChannelPromise promise) {
    this.doWriteContent(content, promise, true, true);
  }

  private static int readChunk(InputStream contentAsInputStream, byte[] buf) throws IOException {
    try {
      return contentAsInputStream.read(buf);
    } catch (IllegalStateException exception) {
      // A closed InputStream buffer is treated as end-of-stream.
      if ("Buffer is closed".equals(exception.getMessage())) {
        LOGGER.debug("InputStream buffer is closed, treating as end of stream");
        return END_OF_STREAM;
      }
      throw exception;
    }
  }

  public void closeInputStream(){
    try {
      contentAsInputStream.close();
    } catch (IOException e) {
      // Ignore
    }
  }

}
