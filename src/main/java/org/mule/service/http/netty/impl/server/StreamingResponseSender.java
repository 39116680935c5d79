package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.util.OptionalLong;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.streaming.ReactiveEntitySender;
import org.mule.service.http.netty.impl.streaming.StreamingEntitySender;

/**
 * Sends a response whose body is streamed: a reactive body as its entity produces it ({@link ReactiveEntitySender}),
 * any other as read from its input stream ({@link StreamingEntitySender}). The head goes out just before the first part
 * of the body; without a known length the body is chunked.
 */
public class StreamingResponseSender extends BaseResponseSender {

  private final Executor ioExecutor;

  public StreamingResponseSender(HttpRequest request, ChannelHandlerContext ctx,
                                 org.mule.runtime.http.api.domain.message.response.HttpResponse response,
                                 ResponseStatusCallback responseStatusCallback, Executor ioExecutor, HttpWriter writer) {
    super(request, ctx, response, responseStatusCallback, writer);
    if (!response.getEntity().isStreaming()) {
      throw new IllegalArgumentException("Response entity must be streaming to use a StreamingResponseSender");
    }
    // Reads are handed to the IO executor only to free the event loop: on any other thread they are done right there.
    this.ioExecutor = task -> {
      if (!ctx.channel().eventLoop().inEventLoop()) {
        throw new RejectedExecutionException("Not on the event loop: the body is read on the calling thread");
      }
      ioExecutor.execute(task);
    };
  }

  @Override
  protected void setFraming(HttpResponse head) {
    // Framing already set by the response's own headers is kept as is.
    if (hasFraming(head)) {
      return;
    }
    OptionalLong length = response.getEntity().getBytesLength();
    // A known length becomes Content-Length. Otherwise HTTP/1.1 gets chunked encoding, and
    // HTTP/1.0 gets neither because it has no chunked encoding.
    if (length.isPresent()) {
      HttpUtil.setContentLength(head, length.getAsLong());
    } else if (head.protocolVersion().equals(HttpVersion.HTTP_1_1)) {
      HttpUtil.setTransferEncodingChunked(head, true);
    }
  }

  @Override
  protected void sendBody(HttpResponse head) throws IOException {
    // compareAndSet writes the head exactly once, whichever thread produces the first part of the
    // body. It is written without a flush, so it leaves together with that first part.
    AtomicBoolean headWritten = new AtomicBoolean();
    Runnable writeHead = () -> {
      if (headWritten.compareAndSet(false, true)) {
        ctx.write(head);
      }
    };
    HttpEntity entity = response.getEntity();
    // Reactive entities push their parts; any other entity is pulled from its input stream through
    // the IO executor.
    if (entity.isReactive()) {
      new ReactiveEntitySender(entity, ctx, writeHead, statusCallback, writer).start();
    } else {
      new StreamingEntitySender(entity, ctx, writeHead, statusCallback, ioExecutor, writer).sendContent();
    }
  }
}
