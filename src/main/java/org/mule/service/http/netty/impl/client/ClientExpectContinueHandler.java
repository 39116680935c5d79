package org.mule.service.http.netty.impl.client;

import static io.netty.handler.codec.http.HttpHeaderNames.CONNECTION;
import static io.netty.handler.codec.http.HttpHeaderNames.EXPECT;
import static io.netty.handler.codec.http.HttpHeaderValues.CLOSE;
import static io.netty.handler.codec.http.HttpResponseStatus.CONTINUE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.service.http.netty.impl.util.CursorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds back the body of a request that carries an {@code Expect} header until the server answers {@code 100 Continue}.
 * <p>
 * It acts only while an {@link Expect100ContinueContext} is set on the channel under {@link #EXPECT_100_CONTINUE_CTX}: the
 * request head goes out at once, and the content written after it is held. On {@code 100 Continue} the body of the
 * context's entity is written (read on the given executor, since reading it may block), followed by the held content. As
 * a server may not know of the expectation, the body is also sent when no answer came within
 * {@value #CONTINUE_WAIT_MILLIS} ms. A final response that comes first is passed on, the held content is dropped and the
 * connection is not reused, since the server never got the body it was told of. With no context set, everything passes
 * through unchanged.
 */
public class ClientExpectContinueHandler extends ChannelDuplexHandler {

  /**
   * Written on the IO executor while the body is sent and read on the event loop, so it is
   * volatile; the other state fields are only used on the event loop.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ClientExpectContinueHandler.class);

  public static final AttributeKey<Expect100ContinueContext> EXPECT_100_CONTINUE_CTX =
      AttributeKey.valueOf("EXPECT_100_CONTINUE_CTX");

  private static final int CHUNK_SIZE = 8192;
  private static final long CONTINUE_WAIT_MILLIS = 1000;

  private final Executor ioExecutor;

  private Expect100ContinueContext waitingContext;
  private List<HeldWrite> heldWrites = new ArrayList<>();
  private volatile boolean sendingBody;

  public ClientExpectContinueHandler(Executor ioExecutor) {
    this.ioExecutor = ioExecutor;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    // Only a head that is not also content starts a wait. A message that carries both falls to the
    // checks below.
    if (msg instanceof HttpRequest request && !(msg instanceof HttpContent)) {
      Expect100ContinueContext context = ctx.channel().attr(EXPECT_100_CONTINUE_CTX).get();
      // Any Expect header counts, whatever its value. Each new head replaces the wait of the one
      // before.
      waitingContext = context != null && request.headers().contains(EXPECT) ? context : null;
      super.write(ctx, msg, promise);
      if (waitingContext != null) {
        // The head must reach the server now, since the server answers it before the body is written.
        ctx.flush();
        Expect100ContinueContext awaited = waitingContext;
        // The timer compares by identity, so it does nothing once this wait was answered, dropped
        // or replaced by a later head. It runs on the event loop, like write and channelRead.
        ctx.executor().schedule(() -> {
          if (waitingContext == awaited) {
            LOGGER.debug("No answer to the expectation within {} ms, sending the request body", CONTINUE_WAIT_MILLIS);
            proceed(ctx);
          }
        }, CONTINUE_WAIT_MILLIS, MILLISECONDS);
      }
      return;
    }
    if (waitingContext != null && msg instanceof HttpContent) {
      // Kept with its promise, which completes only when the message is finally written, dropped
      // or failed.
      heldWrites.add(new HeldWrite(msg, promise));
      return;
    }
    super.write(ctx, msg, promise);
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (msg instanceof HttpResponse response) {
      if (waitingContext != null) {
        if (CONTINUE.equals(response.status())) {
          proceed(ctx);
        } else {
          LOGGER.debug("Got {} before 100 Continue: the request body is not sent", response.status());
          waitingContext = null;
          dropHeldWrites();
          // Marks the response so the connection is closed rather than pooled, since the server
          // still expects the declared body.
          response.headers().set(CONNECTION, CLOSE);
        }
      } else if (sendingBody && !CONTINUE.equals(response.status())) {
        // The answer came while the body is still being written: the connection can't take another request.
        response.headers().set(CONNECTION, CLOSE);
      }
    }
    super.channelRead(ctx, msg);
  }

  /**
   * Clears the wait before sending, so the timer, a late 100 Continue and the body's own writes
   * all pass through. The list is swapped so held and later writes are not mixed.
   */
  private void proceed(ChannelHandlerContext ctx) {
    HttpEntity entity = waitingContext.getEntity();
    List<HeldWrite> held = heldWrites;
    waitingContext = null;
    heldWrites = new ArrayList<>();
    sendBody(ctx, entity, held);
  }

  private void sendBody(ChannelHandlerContext ctx, HttpEntity entity, List<HeldWrite> held) {
    // Without an entity, the held content is the whole body and is written straight away.
    if (entity == null) {
      held.forEach(write -> ctx.write(write.msg, write.promise));
      ctx.flush();
      return;
    }
    sendingBody = true;
    Runnable task = () -> writeEntity(ctx, entity, held);
    try {
      // When the executor refuses the task, the body is read on the calling thread, which is the
      // event loop.
      ioExecutor.execute(task);
    } catch (RejectedExecutionException e) {
      LOGGER.debug("IO executor rejected the body write, writing it on the calling thread");
      task.run();
    }
  }

  /**
   * Writes the body from the start of the pipeline, so that the handlers after this one see it as the caller's body: an
   * authentication handler keeps it to send it again.
   */
  private void writeEntity(ChannelHandlerContext ctx, HttpEntity entity, List<HeldWrite> held) {
    try {
      if (entity.isStreaming()) {
        try (InputStream content = CursorUtils.keepingCursorOpen(entity.getContent())) {
          writeStream(ctx, content);
        }
      } else {
        byte[] bytes = entity.getBytes();
        if (bytes.length > 0) {
          // Goes in at the pipeline tail and passes this handler again, which lets it through
          // because the wait was cleared. An empty byte array writes no content.
          ctx.channel().write(new DefaultHttpContent(ctx.alloc().buffer(bytes.length).writeBytes(bytes)));
        }
      }
      // The held content goes after the body, from this handler onward.
      held.forEach(write -> ctx.write(write.msg, write.promise));
      ctx.flush();
    } catch (Exception e) {
      LOGGER.debug("Failed to write the request body after 100 Continue", e);
      // The held promises fail and the channel is closed, since the server may have got only part
      // of the body.
      held.forEach(write -> write.fail(e));
      ctx.close();
    } finally {
      sendingBody = false;
    }
  }

  private void writeStream(ChannelHandlerContext ctx, InputStream content) throws Exception {
    while (true) {
      ByteBuf chunk = ctx.alloc().buffer(CHUNK_SIZE);
      int read;
      try {
        // Returns -1 at the end of the stream and may read fewer than CHUNK_SIZE bytes per call.
        read = chunk.writeBytes(content, CHUNK_SIZE);
      } catch (Exception e) {
        // A buffer that was never handed to the channel must be released here, or it leaks.
        chunk.release();
        throw e;
      }
      if (read < 0) {
        chunk.release();
        return;
      }
      ChannelFuture written = ctx.channel().writeAndFlush(new DefaultHttpContent(chunk));
      // Waits only when the outbound buffer is over its high mark.
      if (!ctx.channel().isWritable()) {
        // Lets the socket drain before reading more, so a large body is not all buffered in memory.
        written.awaitUninterruptibly();
        if (!written.isSuccess()) {
          throw new IOException("Failed to write the request body", written.cause());
        }
      }
    }
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) {
    // Held messages are released so their buffers don't leak when the handler leaves the pipeline.
    dropHeldWrites();
  }

  private void dropHeldWrites() {
    heldWrites.forEach(HeldWrite::drop);
    heldWrites = new ArrayList<>();
  }

  private record HeldWrite(Object msg, ChannelPromise promise) {

    /**
     * The promise succeeds with nothing written. The try variants don't throw if it was already
     * completed.
     */
    void drop() {
      ReferenceCountUtil.release(msg);
      promise.trySuccess();
    }

    void fail(Throwable cause) {
      ReferenceCountUtil.release(msg);
      promise.tryFailure(cause);
    }
  }

  /**
   * What {@link ClientExpectContinueHandler} needs to send a request body once the server accepts it: the entity to write
   * and the {@code Content-Length} the request declared ({@code null} for a chunked body).
   */
  public static class Expect100ContinueContext {

    private final HttpEntity entity;
    private final String contentLength;

    public Expect100ContinueContext(HttpEntity entity, String contentLength) {
      this.entity = entity;
      this.contentLength = contentLength;
    }

    public HttpEntity getEntity() {
      return entity;
    }

    /**
     * @return the declared body length, empty when the body is chunked.
     */
    public OptionalLong getContentLength() {
      // For example, " 42 " gives 42. A value that is not a number throws NumberFormatException.
      return contentLength == null ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(contentLength.trim()));
    }
  }
}
