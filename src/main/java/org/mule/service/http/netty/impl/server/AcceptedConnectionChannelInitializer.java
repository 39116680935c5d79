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
import static org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity.UNKNOWN_CONTENT_LENGTH;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpDecoderConfig;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpStatusClass;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerExpectContinueHandler;
import io.netty.handler.codec.http.HttpServerKeepAliveHandler;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.TooLongHttpHeaderException;
import io.netty.handler.codec.http.TooLongHttpLineException;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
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
 * <p>
 * With HTTP/2 on, a connection speaks it when TLS chooses it with ALPN, or, on a plain port, when it starts with the HTTP/2
 * preface (prior knowledge). Each HTTP/2 stream is a request dispatched as above. A stream not fully received within the
 * request timeout (the system property {@value #FULL_REQUEST_TIMEOUT_KEY} in milliseconds, by default the read timeout) is
 * reset, and a connection that gets a frame only in part for that long is closed.
 */
public class AcceptedConnectionChannelInitializer extends ChannelInitializer<SocketChannel> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AcceptedConnectionChannelInitializer.class);

  /**
   * The maximum length of the request line, and of the header section, unless one is given.
   */
  public static final int DEFAULT_MAX_HEADER_SECTION_SIZE = 8192;
  /**
   * The first byte of a TLS record carrying a handshake, such as a ClientHello.
   */
  private static final byte TLS_HANDSHAKE_RECORD = 0x16;
  /**
   * A user event told apart by identity; see closeConnectionsWhenIdle.
   */
  private static final Object STOPPING = new Object();
  private static final String FULL_REQUEST_TIMEOUT_KEY = "mule.http.server.fullRequestTimeout";
  /**
   * A shared static buffer, made unreleasable so no pipeline can free it.
   */
  private static final ByteBuf HTTP2_PREFACE = Unpooled.unreleasableBuffer(Http2CodecUtil.connectionPrefaceBuf());
  /**
   * An HTTP/2 frame header: 3-byte length, type, flags and 4-byte stream id.
   */
  private static final int FRAME_HEADER_LENGTH = 9;

  private final HttpListenerRegistry httpListenerRegistry;
  private final String serverName;
  private final boolean usePersistentConnections;
  private final int connectionIdleTimeout;
  private final long readTimeout;
  private final SslContext sslContext;
  private final int maxHeaderSectionSize;
  private final boolean http1Enabled;
  private final boolean http2Enabled;
  private final Executor ioExecutor;
  private final ConnectionsCounterHandler connectionsCounter = new ConnectionsCounterHandler();
  /**
   * DefaultChannelGroup drops a channel once it closes, so this holds only open connections.
   */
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
    this(httpListenerRegistry, serverName, usePersistentConnections, connectionIdleTimeout, readTimeout, sslContext,
         maxHeaderSectionSize, true, false, ioExecutor);
  }

  /**
   * @param http1Enabled whether connections may speak HTTP/1.x
   * @param http2Enabled whether connections may speak HTTP/2; over TLS only when {@code sslContext} offers it with ALPN
   */
  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, String serverName,
                                              boolean usePersistentConnections, int connectionIdleTimeout, long readTimeout,
                                              SslContext sslContext, int maxHeaderSectionSize, boolean http1Enabled,
                                              boolean http2Enabled, Executor ioExecutor) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.serverName = serverName;
    this.usePersistentConnections = usePersistentConnections;
    this.connectionIdleTimeout = connectionIdleTimeout;
    this.readTimeout = readTimeout;
    this.sslContext = sslContext;
    this.maxHeaderSectionSize = maxHeaderSectionSize;
    this.http1Enabled = http1Enabled;
    this.http2Enabled = http2Enabled;
    this.ioExecutor = ioExecutor;
  }

  @Override
  protected void initChannel(SocketChannel channel) {
    // Added first, so closeConnectionsWhenIdle reaches every connection, even one still choosing
    // its protocol.
    connections.add(channel);
    ChannelPipeline pipeline = channel.pipeline();
    pipeline.addLast(connectionsCounter);
    if (connectionIdleTimeout > 0) {
      // All-idle: fires when neither reads nor writes happen for the time. The handlers that close
      // on IdleStateEvent act on it.
      pipeline.addLast(new IdleStateHandler(0, 0, connectionIdleTimeout, MILLISECONDS));
    }
    if (sslContext != null) {
      // TLS comes before the selectors, so they read decrypted bytes; AlpnProtocolSelector acts
      // once the handshake has chosen a protocol.
      pipeline.addLast(sslContext.newHandler(channel.alloc()));
    }
    if (http2Enabled) {
      pipeline.addLast(sslContext != null ? new AlpnProtocolSelector() : new PriorKnowledgeSelector());
    } else {
      if (sslContext == null) {
        // Only a plain port with HTTP/2 off needs this, since PriorKnowledgeSelector already
        // rejects a TLS handshake.
        pipeline.addLast(new TlsOnPlainPortRejecter());
      }
      configureHttp1(pipeline);
    }
  }

  private void configureHttp1(ChannelPipeline pipeline) {
    // A longer request line or head fails decoding, which RequestDispatcher turns into 414 or 413.
    pipeline.addLast(new HttpServerCodec(new HttpDecoderConfig()
        .setMaxInitialLineLength(maxHeaderSectionSize)
        .setMaxHeaderSize(maxHeaderSectionSize)));
    pipeline.addLast(new HttpServerExpectContinueHandler());
    if (!usePersistentConnections) {
      // Must precede HttpServerKeepAliveHandler, so that handler sees keep-alive off and closes
      // after the response.
      pipeline.addLast(new NonPersistentConnection());
    }
    pipeline.addLast(new HttpServerKeepAliveHandler());
    if (readTimeout > 0) {
      // Before the aggregator, so it sees each body part as it arrives.
      pipeline.addLast(new RequestReadTimeout());
    }
    pipeline.addLast(new ConditionalRequestAggregator());
    pipeline.addLast(new RequestDispatcher());
  }

  private void configureHttp2(ChannelPipeline pipeline) {
    // Read per connection; unset, the read timeout applies, e.g. 30000 gives 30 s per stream and
    // per partial frame.
    long fullRequestTimeout = Long.getLong(FULL_REQUEST_TIMEOUT_KEY, readTimeout);
    if (fullRequestTimeout > 0) {
      // Before the frame codec, so it counts raw bytes, the preface included.
      pipeline.addLast(new FrameReadTimeout(fullRequestTimeout));
    }
    // No limit to the wait of a graceful close for the open streams: a stop bounds it with the server's shutdown timeout
    pipeline.addLast(Http2FrameCodecBuilder.forServer().gracefulShutdownTimeoutMillis(-1).build());
    pipeline.addLast(new Http2ConnectionCloser());
    pipeline.addLast(new Http2MultiplexHandler(new ChannelInitializer<Http2StreamChannel>() {

      @Override
      protected void initChannel(Http2StreamChannel stream) {
        ChannelPipeline streamPipeline = stream.pipeline();
        streamPipeline.addLast(new Http2StreamFrameToHttpObjectCodec(true));
        if (fullRequestTimeout > 0) {
          streamPipeline.addLast(new StreamRequestTimeout(fullRequestTimeout));
        }
        streamPipeline.addLast(new ConditionalRequestAggregator());
        streamPipeline.addLast(new RequestDispatcher());
      }
    }));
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
    // Fired at each pipeline's head; whichever of the selectors, Http2ConnectionCloser or
    // RequestDispatcher is present acts on it.
    connections.forEach(channel -> channel.pipeline().fireUserEventTriggered(STOPPING));
  }

  private static void sendErrorAndClose(ChannelHandlerContext ctx, HttpResponseStatus status, String message) {
    // Content-Length is the byte count of the ASCII body. The status line is always HTTP/1.1, and
    // the channel closes once the response is written.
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
      // Only the first read is checked; the handler then removes itself, so later bytes pass
      // untouched.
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
   * Chooses the protocol of a plain connection with HTTP/2 on: HTTP/2 when it starts with the HTTP/2 preface, HTTP/1.x
   * otherwise. A TLS handshake, or HTTP/1.x when it is off, closes the connection.
   */
  private final class PriorKnowledgeSelector extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      // Compares only what has arrived. With 10 of the preface's 24 bytes matching, http2 is true
      // but nothing happens, and the decoder waits for more.
      int compared = Math.min(in.readableBytes(), HTTP2_PREFACE.readableBytes());
      boolean http2 = ByteBufUtil.equals(in, in.readerIndex(), HTTP2_PREFACE, 0, compared);
      // A byte that breaks the preface means HTTP/1.x even if the start matched: "PRIX" goes to
      // HTTP/1.
      if (in.getByte(in.readerIndex()) == TLS_HANDSHAKE_RECORD || (!http2 && !http1Enabled)) {
        LOGGER.debug("Server {} closes a plain connection that speaks neither of its protocols", serverName);
        in.skipBytes(in.readableBytes());
        ctx.close();
      } else if (!http2) {
        configureHttp1(ctx.pipeline());
        // On removal, ByteToMessageDecoder passes the bytes it held to the handlers just added, so
        // the preface or request line is not lost.
        ctx.pipeline().remove(this);
      } else if (compared == HTTP2_PREFACE.readableBytes()) {
        configureHttp2(ctx.pipeline());
        ctx.pipeline().remove(this);
      }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      // Before a protocol is chosen, idle or stopping closes the connection at once.
      if (!closedIfIdleOrStopping(ctx, evt)) {
        super.userEventTriggered(ctx, evt);
      }
    }
  }

  /**
   * Sets up a TLS connection with HTTP/2 on for the protocol chosen with ALPN: HTTP/1.1 when none is.
   */
  private final class AlpnProtocolSelector extends ApplicationProtocolNegotiationHandler {

    private AlpnProtocolSelector() {
      super(ApplicationProtocolNames.HTTP_1_1);
    }

    @Override
    protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
      if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
        configureHttp2(ctx.pipeline());
      } else if (http1Enabled) {
        configureHttp1(ctx.pipeline());
      } else {
        LOGGER.debug("Server {} closes a connection that chose {}, which is off", serverName, protocol);
        ctx.close();
      }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      if (!closedIfIdleOrStopping(ctx, evt)) {
        super.userEventTriggered(ctx, evt);
      }
    }
  }

  /**
   * Closes an HTTP/2 connection, gracefully (its open streams finish first), when it goes idle, when the server stops, or
   * after an error.
   */
  private final class Http2ConnectionCloser extends ChannelInboundHandlerAdapter {

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      if (!closedIfIdleOrStopping(ctx, evt)) {
        super.userEventTriggered(ctx, evt);
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      LOGGER.debug("Closing an HTTP/2 connection of server {} after an error", serverName, cause);
      ctx.close();
    }
  }

  /**
   * Closes the connection of {@code ctx} when {@code evt} tells it went idle or the server stops.
   *
   * @return whether it did
   */
  private static boolean closedIfIdleOrStopping(ChannelHandlerContext ctx, Object evt) {
    // Consumed events go no further down the pipeline.
    boolean close = evt == STOPPING || evt instanceof IdleStateEvent;
    if (close) {
      ctx.close();
    }
    return close;
  }

  /**
   * A handler with at most one timeout running, which it cancels when its channel closes.
   */
  private abstract static class TimeoutHandler extends ChannelDuplexHandler {

    private ScheduledFuture<?> timeout;

    void startTimeout(ChannelHandlerContext ctx, long millis, Runnable onTimeout) {
      // Call only with no timeout running: the field is replaced, and the earlier future is not
      // cancelled.
      timeout = ctx.executor().schedule(onTimeout, millis, MILLISECONDS);
    }

    boolean timeoutRunning() {
      return timeout != null;
    }

    void cancelTimeout() {
      if (timeout != null) {
        timeout.cancel(false);
        timeout = null;
      }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      cancelTimeout();
      super.channelInactive(ctx);
    }
  }

  /**
   * Closes an HTTP/2 connection when a frame it has begun to receive (the preface first) is not whole within the request
   * timeout, however the bytes trickle in.
   */
  private final class FrameReadTimeout extends TimeoutHandler {

    private final long timeoutMillis;
    /**
     * Starts at the preface length, 24, so the preface is timed as if it were a frame payload.
     */
    private long payloadLeft = HTTP2_PREFACE.readableBytes();
    private int headerBytesRead;
    private int payloadLength;

    private FrameReadTimeout(long timeoutMillis) {
      this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      ByteBuf data = (ByteBuf) msg;
      boolean frameEnded = false;
      // Walks the bytes without reading them, so the buffer passes on unchanged. Payload is
      // skipped in bulk, header bytes one at a time.
      for (int i = data.readerIndex(); i < data.writerIndex();) {
        if (payloadLeft > 0) {
          int skipped = (int) Math.min(payloadLeft, data.writerIndex() - i);
          payloadLeft -= skipped;
          i += skipped;
          frameEnded |= payloadLeft == 0;
        } else {
          if (headerBytesRead < 3) {
            // The first 3 header bytes are the big-endian payload length: 00 00 0A gives 10.
            payloadLength = (payloadLength << 8) | (data.getByte(i) & 0xFF);
          }
          i++;
          if (++headerBytesRead == FRAME_HEADER_LENGTH) {
            payloadLeft = payloadLength;
            // A frame with an empty payload, such as a SETTINGS ack, ends at its header.
            frameEnded |= payloadLeft == 0;
            headerBytesRead = 0;
            payloadLength = 0;
          }
        }
      }
      if (frameEnded) {
        // Any frame ending in this read clears the timer, and a fresh one starts below if a
        // partial frame remains. For a preface split 10 + 14 bytes, the first read starts it and
        // the second cancels it.
        cancelTimeout();
      }
      // With nothing in progress no timer runs; an idle connection is left to the idle timeout.
      if (!timeoutRunning() && (payloadLeft > 0 || headerBytesRead > 0)) {
        startTimeout(ctx, timeoutMillis, () -> {
          LOGGER.debug("Server {} got no whole HTTP/2 frame for {} ms, closing the connection", serverName, timeoutMillis);
          ctx.close();
        });
      }
      ctx.fireChannelRead(msg);
    }
  }

  /**
   * Resets an HTTP/2 stream whose request is not fully received within the request timeout.
   */
  private final class StreamRequestTimeout extends TimeoutHandler {

    private final long timeoutMillis;

    private StreamRequestTimeout(long timeoutMillis) {
      this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
      // Starts as the stream opens, so it covers headers and body together. Closing the stream
      // channel resets only that stream.
      startTimeout(ctx, timeoutMillis, () -> {
        LOGGER.debug("Server {} did not receive a whole request in {} ms, resetting its stream", serverName, timeoutMillis);
        ctx.close();
      });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      // Only the end of the request stops it; body parts arriving do not extend it.
      if (msg instanceof LastHttpContent) {
        cancelTimeout();
      }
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
   * Answers 408 and closes the connection when a request being read gets no data for the read timeout; once the response
   * to it has begun, only closes the connection.
   */
  private final class RequestReadTimeout extends TimeoutHandler {

    private boolean responseStarted;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      // Restarts on each new request, and on each body part while a timer runs, i.e. while a
      // request is being read. After the last part none runs, so the wait between requests is left
      // to the idle timeout. A FullHttpRequest is also LastHttpContent and starts none.
      if (msg instanceof HttpRequest || (msg instanceof HttpContent && timeoutRunning())) {
        cancelTimeout();
        if (msg instanceof HttpRequest) {
          responseStarted = false;
        }
        if (!(msg instanceof LastHttpContent)) {
          startTimeout(ctx, readTimeout, () -> {
            // A 408 cannot follow a response already sent, so the connection is only closed.
            if (responseStarted) {
              LOGGER.debug("Server {} got no request data for {} ms after answering, closing", serverName, readTimeout);
              ctx.close();
            } else {
              LOGGER.debug("Server {} got no request data for {} ms, answering 408", serverName, readTimeout);
              sendErrorAndClose(ctx, REQUEST_TIMEOUT, "Timeout reading request");
            }
          });
        }
      }
      ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
      // A 100 Continue does not count as the response having started.
      if (msg instanceof HttpResponse && ((HttpResponse) msg).status().codeClass() != HttpStatusClass.INFORMATIONAL) {
        responseStarted = true;
      }
      ctx.write(msg, promise);
    }
  }

  /**
   * Hands each request to its handler and feeds a request body that comes in parts to the request's entity. A request
   * that comes while another is unanswered (pipelined) is held back, with what follows it, until that one is answered, so
   * that the responses go in the order of the requests.
   */
  private final class RequestDispatcher extends ChannelInboundHandlerAdapter {

    private final Queue<Object> heldBack = new ArrayDeque<>();
    private NettyFeedableHttpEntity bodyInProgress;
    private boolean requestInFlight;
    private boolean closeWhenIdle;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      // A new request waits while one is in flight, and so does everything after a held request,
      // keeping order. Body parts of the in-flight request pass straight on, so its handler can
      // read the body while it runs.
      if (requestInFlight && (msg instanceof HttpRequest || !heldBack.isEmpty())) {
        heldBack.add(msg);
      } else {
        handle(ctx, msg);
      }
    }

    private void handle(ChannelHandlerContext ctx, Object msg) {
      try {
        if (msg instanceof HttpRequest) {
          dispatch(ctx, (HttpRequest) msg);
        } else if (msg instanceof HttpContent && bodyInProgress != null) {
          feed(ctx, (HttpContent) msg);
        }
      } finally {
        // Every message is released here, after dispatch or feed copied what it needs; body parts
        // with no body in progress are just dropped.
        ReferenceCountUtil.release(msg);
      }
    }

    private void dispatch(ChannelHandlerContext ctx, HttpRequest request) {
      if (request.decoderResult().isFailure()) {
        Throwable cause = request.decoderResult().cause();
        LOGGER.debug("Server {} got a request it could not decode", serverName, cause);
        // A line too long gives 414, a header section too long 413, and any other decoding failure
        // 400; each one closes the connection.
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
      boolean http2 = ctx.channel() instanceof Http2StreamChannel;
      // Only HTTP/1.1 requests are checked, so HTTP/1.0 and HTTP/2 streams pass. No Host, or two,
      // both give 400.
      if (!http2 && request.protocolVersion().equals(HTTP_1_1) && hosts.size() != 1) {
        sendErrorAndClose(ctx, BAD_REQUEST, "An HTTP/1.1 request must have exactly one Host header");
        return;
      }

      HttpEntity entity;
      if (request instanceof FullHttpRequest) {
        ByteBuf content = ((FullHttpRequest) request).content();
        // The aggregated body is copied into a byte array; an empty one gives EmptyHttpEntity.
        entity = content.isReadable() ? new ByteArrayHttpEntity(ByteBufUtil.getBytes(content)) : new EmptyHttpEntity();
      } else {
        // Later HttpContent parts are fed to this entity; without Content-Length its length is
        // UNKNOWN_CONTENT_LENGTH.
        bodyInProgress = new NettyFeedableHttpEntity(HttpUtil.getContentLength(request, UNKNOWN_CONTENT_LENGTH));
        entity = bodyInProgress;
      }
      String scheme = sslContext == null ? "http" : "https";
      NettyHttpMessage message =
          new NettyHttpMessage(request, entity, scheme, (InetSocketAddress) ctx.channel().localAddress(), http2);
      RequestHandler handler = httpListenerRegistry.getRequestHandler(message);
      // Set before the handler runs, so requests arriving meanwhile are held back.
      requestInFlight = true;
      NettyHttp1ResponseReadyCallback responseCallback =
          new NettyHttp1ResponseReadyCallback(ctx, message, ioExecutor, () -> ctx.executor().execute(() -> responseFinished(ctx)));
      try {
        ioExecutor.execute(() -> handler.handleRequest(new HttpRequestContext(message), responseCallback));
      } catch (RejectedExecutionException e) {
        LOGGER.warn("Server {} could not run the handler of {}", serverName, message, e);
        // requestInFlight stays set, so held-back messages wait until the close releases them.
        sendErrorAndClose(ctx, SERVICE_UNAVAILABLE, "Service unavailable");
      }
    }

    private void feed(ChannelHandlerContext ctx, HttpContent content) {
      try {
        if (content.content().isReadable()) {
          // Copied because the part is released after this method returns.
          bodyInProgress.feed(ByteBuffer.wrap(ByteBufUtil.getBytes(content.content())));
        }
        if (content.decoderResult().isFailure()) {
          LOGGER.debug("Server {} could not decode a request body, closing the connection", serverName);
          bodyInProgress.error(new IOException("The request body could not be decoded", content.decoderResult().cause()));
          bodyInProgress = null;
          ctx.close();
        } else if (content instanceof LastHttpContent) {
          MultiMap<String, String> trailers = new MultiMap<>();
          ((LastHttpContent) content).trailingHeaders().forEach(h -> trailers.put(h.getKey(), h.getValue()));
          bodyInProgress.completeWithTrailers(trailers);
          bodyInProgress = null;
        }
      } catch (IOException | IllegalStateException e) {
        // The entity refused the data, as when its reader stopped; the rest of the body is still
        // received and discarded.
        LOGGER.debug("The request body is no longer read, dropping the rest of it", e);
        if (content instanceof LastHttpContent) {
          // Kept until the last part, so the remaining parts of this body still go through feed.
          bodyInProgress = null;
        }
      }
    }

    private void responseFinished(ChannelHandlerContext ctx) {
      requestInFlight = false;
      // Stops once a held request is dispatched, since it sets requestInFlight again; the rest
      // wait for its response.
      while (!requestInFlight && !heldBack.isEmpty()) {
        handle(ctx, heldBack.poll());
      }
      if (closeWhenIdle && !requestInFlight) {
        ctx.close();
      }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      if (evt == STOPPING) {
        // With a request in flight, the close waits for responseFinished.
        closeWhenIdle = true;
        if (!requestInFlight) {
          ctx.close();
        }
      } else if (evt instanceof IdleStateEvent) {
        // An idle event during a long-running handler is ignored; the connection closes only with
        // no request in flight.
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
          // Fails the body so its reader does not wait for data that will never come.
          // IllegalStateException means it had already ended.
          bodyInProgress.error(new IOException("The connection was closed before the whole request body was received"));
        } catch (IllegalStateException e) {
          LOGGER.debug("The request body had already ended", e);
        }
        bodyInProgress = null;
      }
      // Held-back messages were never handled, so their buffers are released here.
      heldBack.forEach(ReferenceCountUtil::release);
      heldBack.clear();
      super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      LOGGER.debug("Closing a connection of server {} after an error", serverName, cause);
      ctx.close();
    }
  }
}
