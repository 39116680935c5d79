/*
 * Streams a reactive HTTP entity's body to a Netty channel as the entity produces it. The
 * constructor rejects entities that are not reactive. start registers two handlers: a data handler
 * that writes each buffer as non-final content, and a completion handler that either reports the
 * failure or ends the message. beforeWrite runs before every write, and each write carries a
 * promise built from the status callback.
 */
package org.mule.service.http.netty.impl.streaming;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;

import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.service.http.netty.impl.server.ChannelPromises;
import org.mule.service.http.netty.impl.server.HttpWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReactiveEntitySender {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReactiveEntitySender.class);

  private final ChannelHandlerContext ctx;
  private final Runnable beforeWrite;
  private final StatusCallback statusCallback;
  private final HttpWriter writer;
  private final HttpEntity entity;

  public ReactiveEntitySender(HttpEntity entity,
                              ChannelHandlerContext ctx,
                              Runnable beforeWrite,
                              StatusCallback statusCallback,
                              HttpWriter writer) {

    if (!entity.isReactive()) {
      throw new IllegalArgumentException("HTTP Entity does not allow reactive consumption");
    }
    this.ctx = ctx;
    this.writer = writer;
    this.beforeWrite = beforeWrite;
    this.statusCallback = statusCallback;
    this.entity = entity;
  }

  public void start() throws IOException {
    entity.onData(buffer -> {
      beforeWrite.run();
      LOGGER.debug("About to send entity data");
      // false marks this chunk as not the last one, both for the writer and for the promise.
      writer.writeContent(Unpooled.wrappedBuffer(buffer), false,
                          ChannelPromises.promiseToCallback(ctx, statusCallback, false));
    });

    entity.onComplete((trailers, throwable) -> {
      if (throwable != null) {
        LOGGER.debug("The entity failed, the response is cut short", throwable);
        // Throwables that are not Exceptions, such as Errors, are wrapped in an IOException so the
        // callback always gets an Exception. Nothing more is written.
        statusCallback.onFailure(throwable instanceof Exception ? (Exception) throwable : new IOException(throwable));
        return;
      }
      beforeWrite.run();
      LOGGER.debug("About to send {} trailers", trailers.size());
      // With no trailers, an empty buffer flagged as last closes the message. Otherwise the
      // trailers themselves are the final write.
      if (trailers.isEmpty()) {
        writer.writeContent(Unpooled.EMPTY_BUFFER, true,
                            ChannelPromises.promiseToCallback(ctx, statusCallback, true));
      } else {
        writer.writeTrailers(trailers, ChannelPromises.promiseToCallback(ctx, statusCallback, true));
      }
    });

  }
}
