package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.io.InputStream;

import org.mule.service.http.netty.impl.streaming.StatusCallback;
import org.mule.service.http.netty.impl.streaming.StreamingEntitySender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Promises for the writes of a response body, each telling the {@link StatusCallback} how its write ended.
 */
public final class ChannelPromises {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChannelPromises.class);

  private ChannelPromises() {}

  /**
   * A promise that reports a failed write, and the success of the response when {@code last}.
   */
  public static ChannelPromise promiseToCallback(ChannelHandlerContext ctx, StatusCallback statusCallback, boolean last) {
    // Earlier writes pass false, so only the final write reports success. Any write may report a
    // failure.
    return reportingTo(ctx.newPromise(), statusCallback, last);
  }

  /**
   * A promise for the last write of a streamed body: it closes {@code content} and reports how the response ended.
   */
  public static ChannelPromise finishStreamingPromise(ChannelHandlerContext ctx, InputStream content,
                                                      StatusCallback statusCallback) {
    ChannelPromise promise = ctx.newPromise();
    // Added before the reporting listener, so the stream is closed before the callback learns the
    // outcome, on success or failure.
    promise.addListener(future -> closeQuietly(content));
    return reportingTo(promise, statusCallback, true);
  }

  /**
   * A promise for a write that filled the channel: once it is done, {@code sender} goes on with the rest of the body.
   */
  public static ChannelPromise resumePromise(ChannelHandlerContext ctx, StatusCallback statusCallback,
                                             StreamingEntitySender sender) {
    ChannelPromise promise = ctx.newPromise();
    // Runs when the write that filled the channel completes. Success resumes reading the body,
    // failure stops it.
    promise.addListener((ChannelFuture future) -> {
      if (!future.isSuccess()) {
        // The stream is closed before the failure is reported, so a callback never sees the body
        // still open.
        sender.closeInputStream();
        statusCallback.onFailure(asException(future.cause()));
        return;
      }
      try {
        sender.sendContent();
      } catch (Exception e) {
        // A failure while resuming can't reach the first caller, so it is reported only through
        // the callback.
        LOGGER.debug("Sending the rest of the response body failed", e);
        sender.closeInputStream();
        statusCallback.onFailure(e);
      }
    });
    return promise;
  }

  private static ChannelPromise reportingTo(ChannelPromise promise, StatusCallback statusCallback, boolean last) {
    promise.addListener(future -> {
      if (!future.isSuccess()) {
        statusCallback.onFailure(asException(future.cause()));
      } else if (last) {
        statusCallback.onSuccess();
      }
    });
    return promise;
  }

  private static Exception asException(Throwable cause) {
    // Throwables that aren't Exceptions, such as Errors, are wrapped in an IOException to fit the
    // callback.
    return cause instanceof Exception ? (Exception) cause : new IOException(cause);
  }

  private static void closeQuietly(InputStream content) {
    try {
      content.close();
    } catch (IOException e) {
      LOGGER.debug("Closing the response body failed", e);
    }
  }
}
