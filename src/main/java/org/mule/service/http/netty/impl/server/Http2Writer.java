package org.mule.service.http.netty.impl.server;

import static java.util.Locale.ROOT;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2StreamFrame;

import org.mule.runtime.api.util.MultiMap;

/**
 * The {@link HttpWriter} of an HTTP/2 stream: the body goes as DATA frames, the last of them ending the stream, and the
 * trailers as a HEADERS frame that ends it.
 */
public class Http2Writer implements HttpWriter {

  private final ChannelHandlerContext ctx;

  public Http2Writer(ChannelHandlerContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void writeContent(ByteBuf content, boolean last, boolean flush, ChannelPromise promise) {
    // last sets end-of-stream on this DATA frame, so nothing may follow it on the stream.
    write(new DefaultHttp2DataFrame(content, last), flush, promise);
  }

  @Override
  public void writeTrailers(MultiMap<String, String> trailers, ChannelPromise promise) {
    Http2Headers headers = new DefaultHttp2Headers();
    for (String name : trailers.keySet()) {
      // HTTP/2 requires lowercase header names, so mixed-case trailer names are lowered.
      headers.add(name.toLowerCase(ROOT), trailers.getAll(name));
    }
    // Trailers always end the stream and are flushed at once.
    write(new DefaultHttp2HeadersFrame(headers, true), true, promise);
  }

  private void write(Http2StreamFrame frame, boolean flush, ChannelPromise promise) {
    if (flush) {
      ctx.writeAndFlush(frame, promise);
    } else {
      ctx.write(frame, promise);
    }
  }
}
