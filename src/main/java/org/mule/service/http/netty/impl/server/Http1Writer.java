/*
 * Turns body chunks and trailers into HTTP/1.x content objects on the channel context. The flag
 * last picks the message-ending object, and flush picks writeAndFlush over write.
 */
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.LastHttpContent.EMPTY_LAST_CONTENT;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.LastHttpContent;

import org.mule.runtime.api.util.MultiMap;

/**
 * The {@link HttpWriter} of an HTTP/1.x connection: the body goes as {@link io.netty.handler.codec.http.HttpContent}s, the
 * last of them a {@link LastHttpContent}.
 */
public class Http1Writer implements HttpWriter {

  private final ChannelHandlerContext ctx;

  public Http1Writer(ChannelHandlerContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void writeContent(ByteBuf content, boolean last, boolean flush, ChannelPromise promise) {
    HttpObject toWrite;
    // A chunk that isn't last goes as plain content even when empty, leaving the message open.
    if (!last) {
      toWrite = new DefaultHttpContent(content);
    } else if (content.isReadable()) {
      toWrite = new DefaultLastHttpContent(content);
    } else {
      // The empty buffer is released here because the shared EMPTY_LAST_CONTENT constant takes no
      // ownership of it.
      content.release();
      toWrite = EMPTY_LAST_CONTENT;
    }
    if (flush) {
      ctx.writeAndFlush(toWrite, promise);
    } else {
      ctx.write(toWrite, promise);
    }
  }

  @Override
  public void writeTrailers(MultiMap<String, String> trailers, ChannelPromise promise) {
    // Trailers ride on a data-less last content, so nothing may follow them in this message.
    LastHttpContent lastContent = new DefaultLastHttpContent(Unpooled.EMPTY_BUFFER);
    for (String name : trailers.keySet()) {
      lastContent.trailingHeaders().add(name, trailers.getAll(name));
    }
    ctx.writeAndFlush(lastContent, promise);
  }
}
