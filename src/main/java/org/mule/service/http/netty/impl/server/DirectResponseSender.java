/*
 * Fetches the body bytes lazily and caches them. send() calls setFraming before sendBody, so both
 * use the same array. The head is written first, then the whole buffer as the one last content.
 */
package org.mule.service.http.netty.impl.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;

/**
 * Sends a response whose body is held in memory: the head with its Content-Length, then the whole body in one write.
 */
public class DirectResponseSender extends BaseResponseSender {

  /**
   * Null until body() first runs; afterwards the array both framing and writing use.
   */
  private byte[] body;

  public DirectResponseSender(HttpRequest request, ChannelHandlerContext ctx,
                              org.mule.runtime.http.api.domain.message.response.HttpResponse response,
                              ResponseStatusCallback responseStatusCallback, HttpWriter writer) {
    super(request, ctx, response, responseStatusCallback, writer);
  }

  @Override
  protected void setFraming(HttpResponse head) throws IOException {
    if (!hasFraming(head)) {
      // A 12-byte body gives Content-Length: 12; a handler's own Content-Length or
      // Transfer-Encoding is kept instead.
      HttpUtil.setContentLength(head, body().length);
    }
  }

  @Override
  protected void sendBody(HttpResponse head) throws IOException {
    ctx.write(head);
    ByteBuf content = Unpooled.wrappedBuffer(body());
    try {
      writer.writeContent(content, true, ChannelPromises.promiseToCallback(ctx, statusCallback, true));
    } catch (RuntimeException e) {
      // The refCnt check releases the wrapper only if the failed write left it unreleased, so it
      // is never released twice.
      if (content.refCnt() > 0) {
        ReferenceCountUtil.safeRelease(content);
      }
      throw e;
    }
  }

  private byte[] body() throws IOException {
    // getBytes is read only once, so the length set in the head matches the bytes written.
    if (body == null) {
      body = response.getEntity().getBytes();
    }
    return body;
  }
}
