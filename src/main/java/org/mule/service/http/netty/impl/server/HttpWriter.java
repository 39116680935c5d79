package org.mule.service.http.netty.impl.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPromise;

import org.mule.runtime.api.util.MultiMap;

/**
 * Writes the body of a response to its channel, in the framing of the connection's protocol.
 */
public interface HttpWriter {

  /**
   * Writes {@code content} and flushes it.
   *
   * @param last whether it ends the body
   */
  default void writeContent(ByteBuf content, boolean last, ChannelPromise promise) {
    // Flushes on every call. To send several pieces with a single flush, use the four-argument
    // form with flush false until the last piece.
    writeContent(content, last, true, promise);
  }

  /**
   * Writes {@code content}, flushing it only when asked.
   *
   * @param last whether it ends the body
   */
  void writeContent(ByteBuf content, boolean last, boolean flush, ChannelPromise promise);

  /**
   * Ends the body with {@code trailers}, and flushes.
   */
  void writeTrailers(MultiMap<String, String> trailers, ChannelPromise promise);
}
