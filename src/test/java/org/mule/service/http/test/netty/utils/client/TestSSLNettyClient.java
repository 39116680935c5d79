/*
 * JUnit 4 rule for tests that talk to a server over TLS through Netty: before() builds the client
 * TLS context and a one-thread event loop, and after() closes the connection and shuts the loop
 * down. Each send builds a full HTTP/1.1 request, writes it on the connection from channel(), and
 * blocks on the pendingResponse future. ResponseHandler completes that future from the event loop
 * with the aggregated response, or fails it when the connection ends or errors. The Netty response
 * is then copied into an HttpResponse and released.
 */
package org.mule.service.http.test.netty.utils.client;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.HOST;
import static io.netty.handler.codec.http.HttpMethod.GET;
import static io.netty.handler.codec.http.HttpMethod.POST;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.rules.ExternalResource;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;

/**
 * A JUnit 4 rule giving an HTTPS client that trusts any server. Requests go one at a time over one connection, opened on
 * the first request and again whenever the server closed it. Header values of several lines are sent folded.
 */
public class TestSSLNettyClient extends ExternalResource {

  /**
   * Upper bound for each wait in await: the TLS handshakes, the new handshake and each response.
   */
  private static final long RESPONSE_TIMEOUT_SECONDS = 30;

  private final String host;
  private final int port;
  private final ExecutorService executor;
  private EventLoopGroup group;
  private SslContext sslContext;
  private Channel channel;
  /**
   * Replaced by send before each write and completed by ResponseHandler on the event-loop thread;
   * volatile so that thread sees the newest future. Since send is synchronized, only one future is
   * in use at a time.
   */
  private volatile CompletableFuture<FullHttpResponse> pendingResponse;

  /**
   * @param executor runs the client's event loop; {@code null} for its own thread
   */
  public TestSSLNettyClient(String host, int port, ExecutorService executor) {
    this.host = host;
    this.port = port;
    this.executor = executor;
  }

  @Override
  protected void before() throws Throwable {
    sslContext = createSslContext();
    // One event-loop thread in either case; a given executor only supplies that thread.
    group = executor == null ? new NioEventLoopGroup(1) : new NioEventLoopGroup(1, executor);
  }

  @Override
  protected void after() {
    if (channel != null) {
      // channel stays null when no request was ever sent, so there is nothing to close.
      channel.close().syncUninterruptibly();
    }
    // A zero quiet period and a five-second cap keep teardown from waiting for Netty's default
    // quiet period.
    group.shutdownGracefully(0, 5, SECONDS).syncUninterruptibly();
  }

  /**
   * @return the client TLS context; it trusts any server.
   */
  protected SslContext createSslContext() throws Exception {
    // Subclasses may override this to use another client context; this one accepts any server
    // certificate, so test server keys need no trust store.
    return SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).build();
  }

  public HttpResponse sendGet(String path) throws ExecutionException, InterruptedException {
    // The empty buffer gives Content-Length: 0.
    return send(GET, path, new MultiMap<>(), Unpooled.EMPTY_BUFFER);
  }

  public HttpResponse sendGet(String path, MultiMap<String, String> headers)
      throws ExecutionException, InterruptedException {
    return send(GET, path, headers, Unpooled.EMPTY_BUFFER);
  }

  public HttpResponse sendPost(String path, String body) throws ExecutionException, InterruptedException {
    // The body is encoded as UTF-8, and Content-Length counts bytes, so "é" counts as 2.
    return send(POST, path, new MultiMap<>(), Unpooled.copiedBuffer(body, UTF_8));
  }

  /**
   * Starts a new TLS handshake on the open connection and waits for it to end.
   */
  public void reHandshake() throws ExecutionException, InterruptedException {
    // Works on the current connection, opening one first if there is none or it was closed.
    await(channel().pipeline().get(SslHandler.class).renegotiate(), "the new TLS handshake");
  }

  private synchronized HttpResponse send(HttpMethod method, String path, MultiMap<String, String> headers, ByteBuf body)
      throws ExecutionException, InterruptedException {
    // false turns off Netty's validation of this request's header names and values.
    FullHttpRequest request = new DefaultFullHttpRequest(HTTP_1_1, method, path, body, false);
    request.headers().set(HOST, host + ":" + port);
    // Taken from the readable bytes of the body before it is written, so GET requests carry
    // Content-Length: 0.
    request.headers().setInt(CONTENT_LENGTH, body.readableBytes());
    for (String name : headers.keySet()) {
      // Each value of a name becomes its own header line. "a\r\nb" and "a\nb" both go out as
      // "a\r\n b"; reducing CR LF to LF first keeps the second replace from leaving a stray CR.
      for (String value : headers.getAll(name)) {
        // A value of several lines goes as folded lines: each line break followed by a space.
        request.headers().add(name, value.replace("\r\n", "\n").replace("\n", "\r\n "));
      }
    }
    Channel connection = channel();
    // The future is set once the connection is ready and before the write, so a response cannot
    // arrive with no future to complete.
    pendingResponse = new CompletableFuture<>();
    connection.writeAndFlush(request);
    // Waits up to 30 seconds. A timeout, a connection closed by the server or a pipeline error all
    // reach the caller as ExecutionException.
    FullHttpResponse response = await(pendingResponse, "the response to " + method + " " + path);
    try {
      HttpResponseBuilder builder = HttpResponse.builder()
          .statusCode(response.status().code())
          .reasonPhrase(response.status().reasonPhrase())
          .entity(new ByteArrayHttpEntity(ByteBufUtil.getBytes(response.content())));
      response.headers().forEach(header -> builder.addHeader(header.getKey(), header.getValue()));
      return builder.build();
    } finally {
      // Balances the retain in ResponseHandler once the bytes are copied, even if building the
      // response fails.
      response.release();
    }
  }

  private synchronized Channel channel() throws InterruptedException, ExecutionException {
    // Reconnects when there is no connection yet or the server closed the previous one. It is
    // synchronized because reHandshake calls it without holding the send lock.
    if (channel == null || !channel.isActive()) {
      channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {

        @Override
        protected void initChannel(SocketChannel ch) {
          // TLS comes first so the HTTP codec sees decrypted bytes. The aggregator collects a body
          // of any size into one FullHttpResponse for ResponseHandler.
          ch.pipeline().addLast(sslContext.newHandler(ch.alloc(), host, port), new HttpClientCodec(),
                                new HttpObjectAggregator(Integer.MAX_VALUE), new ResponseHandler());
        }
      }).connect(host, port).sync().channel();
      // connect().sync() only waits for TCP; this wait makes the first request go out after the
      // TLS handshake.
      await(channel.pipeline().get(SslHandler.class).handshakeFuture(), "the TLS handshake");
    }
    return channel;
  }

  /**
   * Turns a TimeoutException into an ExecutionException that names what was awaited, so callers
   * handle only two checked exceptions.
   */
  private static <T> T await(Future<T> future, String what) throws ExecutionException, InterruptedException {
    try {
      return future.get(RESPONSE_TIMEOUT_SECONDS, SECONDS);
    } catch (TimeoutException e) {
      throw new ExecutionException("Timed out waiting for " + what, e);
    }
  }

  private final class ResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) {
      // retain keeps the content alive after SimpleChannelInboundHandler releases the message on
      // return. If the future was already done, for example failed by a close, the extra reference
      // is dropped here instead.
      if (!pendingResponse.complete(response.retain())) {
        response.release();
      }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
      // The field is copied once, so the null check and the completion use the same future. After
      // a response has arrived, completeExceptionally does not change it, so a normal close later
      // is harmless.
      CompletableFuture<FullHttpResponse> pending = pendingResponse;
      if (pending != null) {
        pending.completeExceptionally(new IOException("Connection closed by the server"));
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      CompletableFuture<FullHttpResponse> pending = pendingResponse;
      if (pending != null) {
        pending.completeExceptionally(cause);
      }
      // Closing after an error makes the next send reconnect through channel().
      ctx.close();
    }
  }
}
