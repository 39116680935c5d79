package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpHeaderNames.CONNECTION;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.HOST;
import static io.netty.handler.codec.http.HttpHeaderValues.CLOSE;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE;
import static io.netty.handler.codec.http.HttpResponseStatus.REQUEST_TIMEOUT;
import static io.netty.handler.codec.http.HttpResponseStatus.REQUEST_URI_TOO_LONG;
import static io.netty.handler.codec.http.HttpResponseStatus.SERVICE_UNAVAILABLE;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpDecoderConfig;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerKeepAliveHandler;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.TooLongHttpHeaderException;
import io.netty.handler.codec.http.TooLongHttpLineException;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.service.http.netty.impl.message.NettyHttpMessage;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up each connection a server accepts: TLS (or the refusal of a TLS handshake on a plain port), the HTTP/1.x codec,
 * the connection idle timeout, the read timeout of a request (408), and the dispatch of each request to its handler in the
 * {@link HttpListenerRegistry}, run on the given executor. Requests with a head over the maximum header section size get
 * 413 (414 for the request line), HTTP/1.1 requests without exactly one Host 400.
 */
public class AcceptedConnectionChannelInitializer extends ChannelInitializer<SocketChannel> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AcceptedConnectionChannelInitializer.class);

  private static final int DEFAULT_MAX_HEADER_SECTION_SIZE = 8192;
  private static final byte TLS_HANDSHAKE_RECORD = 0x16;
  private static final Object STOPPING = new Object();

  private final HttpListenerRegistry httpListenerRegistry;
  private final String serverName;
  private final boolean usePersistentConnections;
  private final int connectionIdleTimeout;
  private final long readTimeout;
  private final SslContext sslContext;
  private final int maxHeaderSectionSize;
  private final Executor ioExecutor;
  private final ConnectionsCounterHandler connectionsCounter = new ConnectionsCounterHandler();
  private final ChannelGroup connections = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

  /**
   * @param usePersistentConnections whether a connection is kept open for further requests
   * @param connectionIdleTimeout    milliseconds an idle connection is kept open; not positive for no limit
   * @param readTimeout              milliseconds a request may go without receiving data while it is read; not positive
   *                                 for no limit
   * @param sslContext               the server's TLS context, or {@code null} for plain HTTP
   * @param ioExecutor               where the handlers run
   */
  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, String serverName,
                                              boolean usePersistentConnections, int connectionIdleTimeout, long readTimeout,
                                              SslContext sslContext, Executor ioExecutor) {
    this(httpListenerRegistry, serverName, usePersistentConnections, connectionIdleTimeout, readTimeout, sslContext,
         DEFAULT_MAX_HEADER_SECTION_SIZE, ioExecutor);
  }

  /**
   * @param maxHeaderSectionSize the maximum length of the request line, and of the header section
   */
  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, String serverName,
                                              boolean usePersistentConnections, int connectionIdleTimeout, long readTimeout,
                                              SslContext sslContext, int maxHeaderSectionSize, Executor ioExecutor) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.serverName = serverName;
    this.usePersistentConnections = usePersistentConnections;
    this.connectionIdleTimeout = connectionIdleTimeout;
    this.readTimeout = readTimeout;
    this.sslContext = sslContext;
    this.maxHeaderSectionSize = maxHeaderSectionSize;
    this.ioExecutor = ioExecutor;
  }

  @Override
  protected void initChannel(SocketChannel channel) {
    connections.add(channel);
    ChannelPipeline pipeline = channel.pipeline();
    pipeline.addLast(connectionsCounter);
    if (sslContext != null) {
      pipeline.addLast(sslContext.newHandler(channel.alloc()));
    } else {
      pipeline.addLast(new TlsOnPlainPortRejecter());
    }
    pipeline.addLast(new HttpServerCodec(new HttpDecoderConfig()
        .setMaxInitialLineLength(maxHeaderSectionSize)
        .setMaxHeaderSize(maxHeaderSectionSize)));
    if (!usePersistentConnections) {
      pipeline.addLast(new NonPersistentConnection());
    }
    pipeline.addLast(new HttpServerKeepAliveHandler());
    if (connectionIdleTimeout > 0) {
      pipeline.addLast(new IdleStateHandler(0, 0, connectionIdleTimeout, MILLISECONDS));
    }
    if (readTimeout > 0) {
      pipeline.addLast(new RequestReadTimeout());
    }
    pipeline.addLast(new ConditionalRequestAggregator());
    pipeline.addLast(new RequestDispatcher());
  }

  /**
   * Waits until no connection of the server is open, at most {@code timeout}.
   *
   * @return whether all connections are closed
   */
  public boolean waitForConnectionsToBeClosed(String serverName, long timeout, TimeUnit unit) {
    return connectionsCounter.waitForConnectionsToBeClosed(serverName, timeout, unit);
  }

  /**
   * Closes the idle connections now, and each busy one once its response is sent.
   */
  void closeConnectionsWhenIdle() {
    connections.forEach(channel -> channel.pipeline().fireUserEventTriggered(STOPPING));
  }

  private static void sendErrorAndClose(ChannelHandlerContext ctx, HttpResponseStatus status, String message) {
    ByteBuf body = Unpooled.copiedBuffer(message, US_ASCII);
    FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, status, body);
    response.headers().set(CONNECTION, CLOSE);
    response.headers().setInt(CONTENT_LENGTH, body.readableBytes());
    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
  }

  /**
   * Closes a plain connection whose first bytes are a TLS handshake.
   */
  private static final class TlsOnPlainPortRejecter extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
      ByteBuf data = (ByteBuf) msg;
      if (data.isReadable() && data.getByte(data.readerIndex()) == TLS_HANDSHAKE_RECORD) {
        LOGGER.debug("TLS handshake received on a plain HTTP connection, closing it");
        data.release();
        ctx.close();
        return;
      }
      ctx.pipeline().remove(this);
      ctx.fireChannelRead(msg);
    }
  }

  /**
   * Marks each request to close its connection once answered.
   */
  private static final class NonPersistentConnection extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      if (msg instanceof HttpRequest) {
        HttpUtil.setKeepAlive((HttpRequest) msg, false);
      }
      ctx.fireChannelRead(msg);
    }
  }

  /**
   * Answers 408 and closes the connection when a request being read gets no data for the read timeout.
   */
  private final class RequestReadTimeout extends ChannelInboundHandlerAdapter {

    private ScheduledFuture<?> timeout;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      if (msg instanceof HttpRequest || (msg instanceof HttpContent && timeout != null)) {
        cancel();
        if (!(msg instanceof LastHttpContent)) {
          timeout = ctx.executor().schedule(() -> {
            LOGGER.debug("Server {} got no request data for {} ms, answering 408", serverName, readTimeout);
            sendErrorAndClose(ctx, REQUEST_TIMEOUT, "Timeout reading request");
          }, readTimeout, MILLISECONDS);
        }
      }
      ctx.fireChannelRead(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      cancel();
      super.channelInactive(ctx);
    }

    private void cancel() {
      if (timeout != null) {
        timeout.cancel(false);
        timeout = null;
      }
    }
  }

  /**
   * Hands each request to its handler and feeds a request body that comes in parts to the request's entity.
   */
  private final class RequestDispatcher extends ChannelInboundHandlerAdapter {

    private NettyFeedableHttpEntity bodyInProgress;
    private boolean requestInFlight;
    private boolean closeWhenIdle;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      try {
        if (msg instanceof HttpRequest) {
          dispatch(ctx, (HttpRequest) msg);
        } else if (msg instanceof HttpContent && bodyInProgress != null) {
          feed((HttpContent) msg);
        }
      } finally {
        ReferenceCountUtil.release(msg);
      }
    }

    private void dispatch(ChannelHandlerContext ctx, HttpRequest request) {
      if (request.decoderResult().isFailure()) {
        Throwable cause = request.decoderResult().cause();
        LOGGER.debug("Server {} got a request it could not decode", serverName, cause);
        if (cause instanceof TooLongHttpLineException) {
          sendErrorAndClose(ctx, REQUEST_URI_TOO_LONG, "Request too long: the request line is over "
              + maxHeaderSectionSize + " bytes");
        } else if (cause instanceof TooLongHttpHeaderException) {
          sendErrorAndClose(ctx, REQUEST_ENTITY_TOO_LARGE, "Request entity too large: the headers are over "
              + maxHeaderSectionSize + " bytes");
        } else {
          sendErrorAndClose(ctx, BAD_REQUEST, "Bad request");
        }
        return;
      }
      List<String> hosts = request.headers().getAll(HOST);
      if (request.protocolVersion().equals(HTTP_1_1) && hosts.size() != 1) {
        sendErrorAndClose(ctx, BAD_REQUEST, "An HTTP/1.1 request must have exactly one Host header");
        return;
      }

      HttpEntity entity;
      if (request instanceof FullHttpRequest) {
        ByteBuf content = ((FullHttpRequest) request).content();
        entity = content.isReadable() ? new ByteArrayHttpEntity(ByteBufUtil.getBytes(content)) : new EmptyHttpEntity();
      } else {
        bodyInProgress = new NettyFeedableHttpEntity(HttpUtil.getContentLength(request, -1L));
        entity = bodyInProgress;
      }
      String scheme = sslContext == null ? "http" : "https";
      NettyHttpMessage message =
          new NettyHttpMessage(request, entity, scheme, (InetSocketAddress) ctx.channel().localAddress());
      RequestHandler handler = httpListenerRegistry.getRequestHandler(message);
      requestInFlight = true;
      NettyHttp1ResponseReadyCallback responseCallback =
          new NettyHttp1ResponseReadyCallback(ctx, message, ioExecutor, () -> ctx.executor().execute(() -> responseFinished(ctx)));
      try {
        ioExecutor.execute(() -> handler.handleRequest(new HttpRequestContext(message, scheme), responseCallback));
      } catch (RejectedExecutionException e) {
        LOGGER.warn("Server {} could not run the handler of {}", serverName, message, e);
        sendErrorAndClose(ctx, SERVICE_UNAVAILABLE, "Service unavailable");
      }
    }

    private void feed(HttpContent content) {
      try {
        if (content.content().isReadable()) {
          bodyInProgress.feed(ByteBuffer.wrap(ByteBufUtil.getBytes(content.content())));
        }
        if (content instanceof LastHttpContent) {
          MultiMap<String, String> trailers = new MultiMap<>();
          ((LastHttpContent) content).trailingHeaders().forEach(h -> trailers.put(h.getKey(), h.getValue()));
          bodyInProgress.completeWithTrailers(trailers);
          bodyInProgress = null;
        }
      } catch (IOException | IllegalStateException e) {
        LOGGER.debug("The request body is no longer read, dropping the rest of it", e);
        if (content instanceof LastHttpContent) {
          bodyInProgress = null;
        }
      }
    }

    private void responseFinished(ChannelHandlerContext ctx) {
      requestInFlight = false;
      if (closeWhenIdle) {
        ctx.close();
      }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      if (evt == STOPPING) {
        closeWhenIdle = true;
        if (!requestInFlight) {
          ctx.close();
        }
      } else if (evt instanceof IdleStateEvent) {
        if (!requestInFlight) {
          LOGGER.debug("Closing a connection of server {} idle for {} ms", serverName, connectionIdleTimeout);
          ctx.close();
        }
      } else {
        super.userEventTriggered(ctx, evt);
      }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      if (bodyInProgress != null) {
        try {
          bodyInProgress.error(new IOException("The connection was closed before the whole request body was received"));
        } catch (IllegalStateException e) {
          LOGGER.debug("The request body had already ended", e);
        }
        bodyInProgress = null;
      }
      super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      LOGGER.debug("Closing a connection of server {} after an error", serverName, cause);
      ctx.close();
    }
  }
}
