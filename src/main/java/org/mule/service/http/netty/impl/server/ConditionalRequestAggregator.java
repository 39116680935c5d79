package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

/**
 * Makes a {@link FullHttpRequest} of a request whose head is followed at once, in the same read, by its last content
 * without trailers, so that a request whose body came whole is handled as such. Any other request passes as it came: a
 * head alone, a head followed by more than one content or by trailers, a full request or a request that failed to decode.
 */
public class ConditionalRequestAggregator extends ChannelInboundHandlerAdapter {

  /**
   * At most one head is held, and only within a single read. channelReadComplete releases it
   * before the next read.
   */
  private HttpRequest heldHead;

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (heldHead != null) {
      HttpRequest head = heldHead;
      heldHead = null;
      // Trailers are left out, so an aggregated request always has empty trailing headers.
      if (msg instanceof LastHttpContent && ((LastHttpContent) msg).trailingHeaders().isEmpty()) {
        ctx.fireChannelRead(aggregate(head, (LastHttpContent) msg));
        return;
      }
      // Anything else after the head sends the head on alone, and msg is then handled as fresh
      // input below.
      ctx.fireChannelRead(head);
    }
    if (msg instanceof HttpRequest && !(msg instanceof FullHttpRequest)
        && ((HttpRequest) msg).decoderResult().isSuccess()) {
      heldHead = (HttpRequest) msg;
    } else {
      ctx.fireChannelRead(msg);
    }
  }

  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
    if (heldHead != null) {
      HttpRequest head = heldHead;
      heldHead = null;
      ctx.fireChannelRead(head);
    }
    super.channelReadComplete(ctx);
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) {
    // Releases a head still held when the handler leaves the pipeline.
    ReferenceCountUtil.release(heldHead);
    heldHead = null;
  }

  private static FullHttpRequest aggregate(HttpRequest head, LastHttpContent last) {
    // The full request takes the last content's buffer, and with it the duty to release it.
    FullHttpRequest full = new DefaultFullHttpRequest(head.protocolVersion(), head.method(), head.uri(), last.content(),
                                                      head.headers(), last.trailingHeaders());
    // The head's decoder result is kept unless the content failed to decode.
    full.setDecoderResult(last.decoderResult().isSuccess() ? head.decoderResult() : last.decoderResult());
    return full;
  }
}
