package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.TRANSFER_ENCODING;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.EmptyHttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.HttpProtocol;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.streaming.StatusCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a handler's {@link HttpResponse} over an HTTP/1.x connection: the head, then the body in the way of the subclass.
 * Statuses that carry no body (1xx, 204, 205, 304) and answers to HEAD get the head only, with the framing headers the
 * status calls for.
 */
public abstract class BaseResponseSender {

  /**
   * Used only for debug output when a dropped streamed body is closed.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(BaseResponseSender.class);

  protected final HttpRequest request;
  protected final ChannelHandlerContext ctx;
  protected final HttpResponse response;
  protected final StatusCallback statusCallback;
  protected final HttpWriter writer;

  protected BaseResponseSender(HttpRequest request, ChannelHandlerContext ctx, HttpResponse response,
                               ResponseStatusCallback responseStatusCallback, HttpWriter writer) {
    this.request = request;
    this.ctx = ctx;
    this.response = response;
    // The handler's callback is wrapped once, and every promise of this response reports to that
    // one wrapper.
    this.statusCallback = new StatusCallback(responseStatusCallback);
    this.writer = writer;
  }

  public void send() throws IOException {
    io.netty.handler.codec.http.HttpResponse head = buildHead();
    int status = response.getStatusCode();
    // These statuses never carry a body, so sendBody is not reached for them whatever the entity
    // holds.
    boolean noBodyStatus = status < 200 || status == 204 || status == 205 || status == 304;
    if (noBodyStatus) {
      // A 205 declares an empty body with Content-Length 0. The other bodiless statuses lose the
      // header so the head claims no length.
      if (status == 205) {
        head.headers().set(CONTENT_LENGTH, 0);
      } else {
        head.headers().remove(CONTENT_LENGTH);
      }
      head.headers().remove(TRANSFER_ENCODING);
    } else {
      // Runs before any write, and also for HEAD answers, so a HEAD head carries the framing a GET
      // would get.
      setFraming(head);
    }
    // Checked before the HEAD test: a 1xx answer to HEAD still goes as the interim full response.
    if (status < 200) {
      closeContent();
      // An interim response is written whole, as a head that doesn't end the message: over HTTP/2 not the stream either
      ctx.writeAndFlush(new DefaultFullHttpResponse(head.protocolVersion(), head.status(), Unpooled.EMPTY_BUFFER,
                                                    head.headers(), EmptyHttpHeaders.INSTANCE),
                        ChannelPromises.promiseToCallback(ctx, statusCallback, true));
    } else if (noBodyStatus || "HEAD".equalsIgnoreCase(request.getMethod())) {
      // The head alone doesn't end the message. The empty last write that follows ends it and
      // carries the success report.
      ctx.write(head);
      // The entity is not sent, but a streamed one is still closed here so its source is released.
      closeContent();
      writer.writeContent(Unpooled.EMPTY_BUFFER, true, ChannelPromises.promiseToCallback(ctx, statusCallback, true));
    } else {
      sendBody(head);
    }
  }

  /**
   * Sets the framing headers of {@code head}, unless the handler set them itself.
   */
  protected abstract void setFraming(io.netty.handler.codec.http.HttpResponse head) throws IOException;

  /**
   * Writes {@code head}, its framing set, and the body.
   */
  protected abstract void sendBody(io.netty.handler.codec.http.HttpResponse head) throws IOException;

  /**
   * @return whether the handler gave a Content-Length or a Transfer-Encoding.
   */
  protected static boolean hasFraming(io.netty.handler.codec.http.HttpResponse head) {
    return head.headers().contains(CONTENT_LENGTH) || head.headers().contains(TRANSFER_ENCODING);
  }

  private io.netty.handler.codec.http.HttpResponse buildHead() {
    int status = response.getStatusCode();
    String reasonPhrase = response.getReasonPhrase();
    // A missing or empty phrase falls back to Netty's standard phrase for the code.
    HttpResponseStatus responseStatus = reasonPhrase == null || reasonPhrase.isEmpty()
        ? HttpResponseStatus.valueOf(status)
        : new HttpResponseStatus(status, reasonPhrase);
    // An HTTP/1.0 request gets a 1.0 head. Any other protocol gets 1.1.
    io.netty.handler.codec.http.HttpResponse head =
        new DefaultHttpResponse(request.getProtocol() == HttpProtocol.HTTP_1_0 ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1, responseStatus);
    MultiMap<String, String> headers = response.getHeaders();
    for (String name : headers.keySet()) {
      // All values of a name are added, so repeated headers stay separate.
      head.headers().add(name, headers.getAll(name));
    }
    // A Transfer-Encoding from the handler wins, and a Content-Length beside it is dropped, so the
    // body is never framed two ways.
    if (head.headers().contains(TRANSFER_ENCODING)) {
      head.headers().remove(CONTENT_LENGTH);
    }
    return head;
  }

  private void closeContent() {
    // Only a streaming entity holds an open stream. A byte entity has nothing to close.
    if (response.getEntity().isStreaming()) {
      try (InputStream content = response.getEntity().getContent()) {
        LOGGER.debug("Dropping the body of a response with status {}", response.getStatusCode());
      } catch (IOException e) {
        LOGGER.debug("Closing the dropped response body failed", e);
      }
    }
  }
}
