package org.mule.service.http.netty.impl.server;

import static java.lang.Integer.getInteger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http2.Http2StreamChannel;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the handler of a request received over HTTP/1.x, or as an HTTP/2 stream, hands its response: the response is sent
 * on the connection's event loop, held in memory or streamed depending on its entity. A 1xx response is interim: the final
 * one follows it.
 */
public class NettyHttp1ResponseReadyCallback implements HttpResponseReadyCallback {

  private static final Logger LOGGER = LoggerFactory.getLogger(NettyHttp1ResponseReadyCallback.class);

  private static final String MAX_SERVER_RESPONSE_HEADERS_KEY = "mule.http.MAX_SERVER_RESPONSE_HEADERS";
  private static final int DEFAULT_MAX_HEADERS = 100;

  /**
   * Static and volatile, so every callback in the JVM shares the limit and sees a refresh made on
   * any thread.
   */
  private static volatile int maxServerResponseHeaders = readMaxServerResponseHeaders();

  private final ChannelHandlerContext ctx;
  private final HttpRequest request;
  private final Executor ioExecutor;
  private final Runnable onResponseFinished;

  /**
   * @param onResponseFinished run once the final response is sent or has failed
   */
  public NettyHttp1ResponseReadyCallback(ChannelHandlerContext ctx, HttpRequest request, Executor ioExecutor,
                                         Runnable onResponseFinished) {
    this.ctx = ctx;
    this.request = request;
    this.ioExecutor = ioExecutor;
    this.onResponseFinished = onResponseFinished;
  }

  /**
   * @return how many headers a response may have; set with the system property
   *         {@value #MAX_SERVER_RESPONSE_HEADERS_KEY}, read again by {@link #refreshMaxServerResponseHeaders()}.
   */
  public static int getMaxServerResponseHeaders() {
    return maxServerResponseHeaders;
  }

  public static void refreshMaxServerResponseHeaders() {
    maxServerResponseHeaders = readMaxServerResponseHeaders();
  }

  private static int readMaxServerResponseHeaders() {
    return getInteger(MAX_SERVER_RESPONSE_HEADERS_KEY, DEFAULT_MAX_HEADERS);
  }

  /**
   * @throws IllegalArgumentException if the response has more headers than {@link #getMaxServerResponseHeaders()}
   */
  @Override
  public void responseReady(HttpResponse response, ResponseStatusCallback statusCallback) {
    // Checked before anything is queued: an oversized response throws to the caller and nothing
    // reaches the channel.
    int headers = response.getHeaders().size();
    if (headers > maxServerResponseHeaders) {
      throw new IllegalArgumentException("Exceeded max server response headers limit: " + maxServerResponseHeaders
          + " (the response has " + headers + ")");
    }
    // After an interim (1xx) response the final one still follows, so onResponseFinished must wait
    // for it.
    boolean interim = response.getStatusCode() < 200;
    ResponseStatusCallback callback = new ResponseStatusCallback() {

      @Override
      public void responseSendFailure(Throwable throwable) {
        // The connection is closed on any failure, interim or final. onResponseFinished runs even
        // then, and even if the handler's own callback throws.
        LOGGER.debug("Sending the response failed, closing the connection", throwable);
        ctx.close();
        try {
          statusCallback.responseSendFailure(throwable);
        } finally {
          onResponseFinished.run();
        }
      }

      @Override
      public void responseSendSuccessfully() {
        try {
          statusCallback.responseSendSuccessfully();
        } finally {
          // Only the final response finishes the exchange; running it after a 1xx would end it too
          // early.
          if (!interim) {
            onResponseFinished.run();
          }
        }
      }
    };
    // Streams of an HTTP/2 connection get HTTP/2 framing; every other channel gets HTTP/1.x
    // framing.
    HttpWriter writer = ctx.channel() instanceof Http2StreamChannel ? new Http2Writer(ctx) : new Http1Writer(ctx);
    BaseResponseSender sender = response.getEntity().isStreaming()
        ? new StreamingResponseSender(request, ctx, response, callback, ioExecutor, writer)
        : new DirectResponseSender(request, ctx, response, callback, writer);
    try {
      // Sending runs on the channel's event loop. Any exception from the sender is turned into a
      // failure, which closes the connection.
      ctx.executor().execute(() -> {
        try {
          sender.send();
        } catch (Exception e) {
          callback.responseSendFailure(e);
        }
      });
    } catch (RejectedExecutionException e) {
      // The server is stopped
      callback.responseSendFailure(e);
    }
  }
}
