package org.mule.service.http.netty.impl.client.auth;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.api.streaming.Cursor;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.service.http.netty.impl.client.ClientExpectContinueHandler;
import org.mule.service.http.netty.impl.client.ReactorNettyClient;
import org.mule.service.http.netty.impl.util.CursorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty handler that intercepts HTTP 401 challenges for the {@link AuthenticationEngine} attached
 * to the channel and replays the request on the same channel with an updated {@code Authorization}
 * header, as long as the engine has not finished.
 *
 * <p>When the request carries {@code Expect: 100-continue} and the engine requires connection
 * affinity, the body is withheld on intermediate rounds and {@code Expect: 100-continue} is
 * restored on the final round, so the body is written only once.
 *
 * <p>Body replay sources:
 * <ol>
 *   <li>Streaming {@link Cursor} entity, rewound before being re-read.</li>
 *   <li>Request body chunks buffered while the request was written
 *       (only for non-cursor entities).</li>
 *   <li>The content of the {@link HttpEntity} itself, when nothing was buffered.</li>
 * </ol>
 */
public class AuthClientHandler extends ChannelDuplexHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthClientHandler.class);

  /**
   * Read from the channel on every outgoing request. When it is unset, this handler passes
   * requests and responses through without buffering or intercepting anything.
   */
  public static final AttributeKey<AuthenticationEngine> AUTH_ENGINE_ATTR = AttributeKey.valueOf("AUTH_ENGINE");

  private final String clientName;

  private AuthenticationEngine authEngine;
  private HttpRequest lastNettyRequest;
  private boolean drainingBody;
  private boolean suppressChannelReadComplete;
  private String wwwAuthenticateFromChallenge;
  // A 401 can come while the body still goes out: the next round waits until the request from
  // upstream has ended, since it may only follow the whole request on the connection.
  private boolean requestWritten;
  private boolean replayPending;

  // Body-replay state.
  private HttpEntity originalEntity;
  private List<ByteBuf> bufferedBodyChunks;
  private boolean usesCursorStream;

  // Expect: 100-continue deferral state. When deferBodyForAuth is true, the request was sent
  // with Expect: 100-continue on a connection-affine auth engine: the body is withheld on
  // intermediate rounds and re-enabled on the final round via a refreshed Expect header
  // plus the Expect100ContinueContext restored on the channel.
  private boolean deferBodyForAuth;
  private String originalContentLength;

  public AuthClientHandler(String clientName) {
    this.clientName = clientName;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (msg instanceof HttpRequest request) {
      prepareForAuthNegotiation(ctx, request);
    } else if (bufferedBodyChunks != null && !usesCursorStream) {
      bufferOutboundBodyChunk(msg);
    }
    // Buffering keeps a retained slice before forwarding, so the chunk outlives the encoder
    // releasing the message it writes.
    super.write(ctx, msg, promise);
    if (msg instanceof LastHttpContent) {
      requestWritten = true;
      if (replayPending) {
        replayPending = false;
        replayRequest(ctx);
      }
    }
  }

  private void prepareForAuthNegotiation(ChannelHandlerContext ctx, HttpRequest request) {
    // Replayed requests are written with ctx.write, which starts at the next outbound handler and
    // never re-enters write(). So this runs only for requests from upstream, and it drops the
    // chunks kept for the previous request.
    releaseBufferedBody();

    authEngine = ctx.channel().attr(AUTH_ENGINE_ATTR).get();
    lastNettyRequest = request;
    drainingBody = false;
    requestWritten = false;
    replayPending = false;

    if (authEngine == null) {
      resetAuthState();
      return;
    }

    originalEntity = ctx.channel().attr(ReactorNettyClient.HTTP_ENTITY_ATTR).get();

    suppressExpectAndDeferBody(request, ctx);

    // Cursor content is rewound and re-read on replay instead of being buffered.
    // Other bodies are buffered chunk by chunk so they can be replayed.
    usesCursorStream = originalEntity != null && originalEntity.getContent() instanceof Cursor;
    if (!usesCursorStream) {
      bufferedBodyChunks = new ArrayList<>();
      // A request that already carries content, such as a full request, holds its first body bytes
      // itself.
      if (request instanceof HttpContent content && content.content().isReadable()) {
        bufferedBodyChunks.add(content.content().retainedSlice());
      }
    }
  }

  /**
   * If the request carries {@code Expect: 100-continue} and the auth engine is connection-affine
   * and not yet finished, sends this round without a body: the {@code Expect} header is removed,
   * {@code Content-Length} is set to zero and the expect-continue context is detached from the
   * channel. The original content length is kept so that the final round can restore
   * 100-continue semantics.
   */
  private void suppressExpectAndDeferBody(HttpRequest request, ChannelHandlerContext ctx) {
    if (!request.headers().contains(HttpHeaderNames.EXPECT)
        || !authEngine.requiresConnectionAffinity()
        || authEngine.hasFinished()) {
      deferBodyForAuth = false;
      originalContentLength = null;
      return;
    }

    deferBodyForAuth = true;

    // Keep the original Content-Length so it can be restored on the final round.
    var expectCtx = ctx.channel().attr(ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX).get();
    if (expectCtx != null) {
      OptionalLong cl = expectCtx.getContentLength();
      originalContentLength = cl.isPresent() ? String.valueOf(cl.getAsLong()) : null;
    } else {
      originalContentLength = null;
    }

    // Send this round without Expect and with an empty body.
    request.headers().remove(HttpHeaderNames.EXPECT);
    // This alters the outgoing request itself, so the first round goes out with an empty body.
    // Replays copy these altered headers, which is why the final round rebuilds Expect and
    // Content-Length.
    request.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
    request.headers().remove(HttpHeaderNames.TRANSFER_ENCODING);

    // Detach the expect-100-continue context so the original body is not written.
    ctx.channel().attr(ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX).set(null);
  }

  private void resetAuthState() {
    originalEntity = null;
    bufferedBodyChunks = null;
    usesCursorStream = false;
  }

  private void bufferOutboundBodyChunk(Object msg) {
    if (msg instanceof HttpContent content && content.content().isReadable()) {
      bufferedBodyChunks.add(content.content().retainedSlice());
    } else if (msg instanceof ByteBuf buf && buf.isReadable()) {
      bufferedBodyChunks.add(buf.retainedSlice());
    }
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (drainingBody) {
      // A swallowed 401 must not produce a read-complete downstream; channelReadComplete consumes
      // this flag.
      suppressChannelReadComplete = true;
      boolean isLast = msg instanceof LastHttpContent;
      ReferenceCountUtil.release(msg);
      // The replay waits for the last chunk, so the whole 401 response is consumed before the next
      // request uses the same connection.
      if (isLast) {
        drainingBody = false;
        replayOnceRequestWritten(ctx);
      }
      return;
    }

    // Once the engine has finished, a further 401 is passed on to the caller instead of replayed,
    // which bounds the number of rounds. An engine that needs no single connection leaves a 401 on
    // a connection that can't carry the next round (one that closes, or an HTTP/2 stream) to
    // NettyHttpClient, which sends that round on a new exchange.
    if (msg instanceof HttpResponse response
        && (response.status().code() == HttpResponseStatus.UNAUTHORIZED.code())
        && authEngine != null && !authEngine.hasFinished()
        && (authEngine.requiresConnectionAffinity()
            || HttpUtil.isKeepAlive(response) && !(ctx.channel() instanceof Http2StreamChannel))) {
      LOGGER.debug("Intercepted 401 for auth type {}, will replay on the same channel", authEngine.getType());

      suppressChannelReadComplete = true;

      wwwAuthenticateFromChallenge = selectMatchingChallenge(authEngine, response.headers());

      // A full response implements LastHttpContent, so it needs no draining.
      boolean isFullResponse = msg instanceof LastHttpContent;
      ReferenceCountUtil.release(msg);
      if (isFullResponse) {
        replayOnceRequestWritten(ctx);
      } else {
        drainingBody = true;
      }
      return;
    }

    ctx.fireChannelRead(msg);
  }

  private void replayOnceRequestWritten(ChannelHandlerContext ctx) {
    if (requestWritten) {
      replayRequest(ctx);
    } else {
      replayPending = true;
    }
  }

  /**
   * Replays the most recent request on the current channel with the updated Authorization header.
   */
  private void replayRequest(ChannelHandlerContext ctx) {
    String nextAuthHeader;
    try {
      nextAuthHeader = authEngine.getNextHeader(wwwAuthenticateFromChallenge);
    } catch (Exception e) {
      LOGGER.warn("Failed to compute next auth header for type {}, propagating error", authEngine.getType(), e);
      releaseBufferedBody();
      ctx.fireExceptionCaught(e);
      // The exchange is over unanswered, so the connection is not handed back to the pool.
      ctx.close();
      return;
    }

    // Read after getNextHeader, because computing the header can move the engine to its finished
    // state.
    boolean isFinalRound = authEngine.hasFinished();

    HttpRequest newRequest = buildReplayRequest(ctx, nextAuthHeader, isFinalRound);

    LOGGER.debug("Replaying request with updated Authorization header on the same channel (final={})", isFinalRound);

    ctx.write(newRequest);
    if (deferBodyForAuth) {
      // Intermediate round: the request declares Content-Length: 0, so only an empty
      // last-content is sent. On the final round the body is left to the expect-100-continue
      // handling, using the context restored on the channel by buildReplayRequest: it holds this
      // last-content and writes it after the body.
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
      return;
    }
    writeReplayBody(ctx);
  }

  private HttpRequest buildReplayRequest(ChannelHandlerContext ctx, String nextAuthHeader, boolean isFinalRound) {
    // Copied, so every round starts from the request as first sent rather than from a previous
    // replay.
    HttpHeaders headers = lastNettyRequest.headers().copy();
    if (nextAuthHeader != null) {
      headers.set(HttpHeaderNames.AUTHORIZATION, nextAuthHeader);
    } else {
      headers.remove(HttpHeaderNames.AUTHORIZATION);
    }
    if (deferBodyForAuth && isFinalRound) {
      // Re-arm 100-continue on the final round so the body is sent once the server accepts it.
      headers.set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);
      restoreExpectContinueContext(ctx);
    } else {
      headers.remove(HttpHeaderNames.EXPECT);
      ctx.channel().attr(ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX).set(null);
    }

    adjustContentLengthForDeferredBody(headers, isFinalRound);

    // The rebuilt request carries no content of its own. The body, or an empty last-content, is
    // written after it.
    return new DefaultHttpRequest(lastNettyRequest.protocolVersion(), lastNettyRequest.method(),
                                  lastNettyRequest.uri(), headers);
  }

  private void restoreExpectContinueContext(ChannelHandlerContext ctx) {
    // Rewind streamed content so the full body is written after 100 Continue.
    CursorUtils.rewindStreamContentIfPossible(originalEntity, clientName);
    ctx.channel().attr(ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX)
        .set(new ClientExpectContinueHandler.Expect100ContinueContext(originalEntity, originalContentLength));
  }

  private void adjustContentLengthForDeferredBody(HttpHeaders headers, boolean isFinalRound) {
    if (!deferBodyForAuth) {
      return;
    }
    if (!isFinalRound) {
      headers.set(HttpHeaderNames.CONTENT_LENGTH, 0);
    } else if (originalContentLength != null) {
      headers.set(HttpHeaderNames.CONTENT_LENGTH, originalContentLength);
    } else {
      // With no known length, the final round falls back to chunked encoding, because
      // Content-Length was forced to zero on earlier rounds.
      headers.remove(HttpHeaderNames.CONTENT_LENGTH);
      headers.set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
    }
  }

  private void writeReplayBody(ChannelHandlerContext ctx) {
    if (usesCursorStream) {
      replayBodyFromCursorStream(ctx);
    } else {
      replayBodyFromBufferedChunksOrEntity(ctx);
    }
  }

  private void replayBodyFromCursorStream(ChannelHandlerContext ctx) {
    // Rewind the streamed content and re-read it from the start.
    if (originalEntity != null && originalEntity.isStreaming()) {
      CursorUtils.rewindStreamContentIfPossible(originalEntity, clientName);
      streamEntityContentToChannel(ctx);
      return;
    }
    // Only a streaming entity is rewound and re-read. Otherwise the replay ends with an empty
    // last-content.
    ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
  }

  /**
   * Writes the body for a non-cursor entity: the buffered channel chunks if there are any,
   * otherwise the content read from the entity's {@link HttpEntity#getContent()}, otherwise an
   * empty last-content.
   */
  private void replayBodyFromBufferedChunksOrEntity(ChannelHandlerContext ctx) {
    // The list may already have been released and set to null.
    List<ByteBuf> chunks = bufferedBodyChunks != null ? bufferedBodyChunks : new ArrayList<>();
    if (chunks.isEmpty() && originalEntity != null) {
      streamEntityContentToChannel(ctx);
      return;
    }
    if (chunks.isEmpty()) {
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
      return;
    }
    writeBufferedChunksToChannel(ctx, chunks);
  }

  private void streamEntityContentToChannel(ChannelHandlerContext ctx) {
    // Closes the entity stream after one pass, but not a cursor, which a later round rewinds and reads again. Each read
    // becomes one chunk of at most 8192 bytes: 20000 bytes go out as 8192, 8192 and 3616, followed by an empty last-content.
    try (InputStream entityStream = CursorUtils.keepingCursorOpen(originalEntity.getContent())) {
      if (entityStream != null) {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = entityStream.read(buffer)) != -1) {
          var chunk = ctx.alloc().buffer(bytesRead);
          chunk.writeBytes(buffer, 0, bytesRead);
          ctx.write(new DefaultHttpContent(chunk));
        }
      }
      ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    } catch (Exception e) {
      // A failed read is reported on the pipeline, and no last-content is sent for this round: the
      // connection, left with half a request, is closed.
      LOGGER.warn("Failed to replay request body for type {}, propagating error", authEngine.getType(), e);
      ctx.fireExceptionCaught(e);
      ctx.close();
    }
  }

  private void writeBufferedChunksToChannel(ChannelHandlerContext ctx, List<ByteBuf> chunks) {
    // Every chunk goes out as a new retained slice, so the buffered list keeps its own reference
    // and can be replayed again in a later round until releaseBufferedBody. The list must not be
    // empty, since the last chunk is sent as the last-content.
    for (int i = 0; i < chunks.size() - 1; i++) {
      ctx.write(new DefaultHttpContent(chunks.get(i).retainedSlice()));
    }
    ctx.writeAndFlush(new DefaultLastHttpContent(chunks.get(chunks.size() - 1).retainedSlice()));
  }

  /**
   * Picks the {@code WWW-Authenticate} challenge whose scheme token equals (ignoring case) the auth
   * engine's type name, out of a value that holds it alone or in a comma-separated list of
   * challenges, falling back to the first {@code WWW-Authenticate} value.
   */
  public static String selectMatchingChallenge(AuthenticationEngine authEngine, HttpHeaders responseHeaders) {
    // When there is no challenge, getNextHeader receives null.
    if (!responseHeaders.contains(HttpHeaderNames.WWW_AUTHENTICATE)) {
      return null;
    }
    // A challenge is the scheme token at the start of the value or after a comma, with its token68 or
    // its comma-separated parameters, up to the next challenge.
    String param = "[\\w-]+\\s*=\\s*(?:\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s,]*)";
    Pattern challenge = Pattern.compile("(?:^|,)\\s*(" + Pattern.quote(authEngine.getType().name()) + "(?:\\s+(?:" + param
        + "(?:\\s*,\\s*" + param + ")*|[\\w.~+/-]+=*))?)\\s*(?:,|$)", Pattern.CASE_INSENSITIVE);
    return responseHeaders.getAll(HttpHeaderNames.WWW_AUTHENTICATE)
        .stream()
        .map(challenge::matcher)
        .filter(Matcher::find)
        .map(matcher -> matcher.group(1))
        .findFirst()
        .orElseGet(() -> responseHeaders.get(HttpHeaderNames.WWW_AUTHENTICATE));
  }

  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) {
    if (suppressChannelReadComplete) {
      suppressChannelReadComplete = false;
      // Downstream never sees this read-complete. With auto-read off, this handler must request
      // the next read itself, or the replay's response would never be read.
      if (!ctx.channel().config().isAutoRead()) {
        ctx.read();
      }
    } else {
      ctx.fireChannelReadComplete();
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // Releases the retained chunk slices, which would otherwise leak when the connection closes
    // mid-negotiation.
    releaseBufferedBody();
    originalEntity = null;
    super.channelInactive(ctx);
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) {
    // Removed from the connection when it goes back to the pool: the chunks kept for a replay are
    // released.
    releaseBufferedBody();
  }

  private void releaseBufferedBody() {
    if (bufferedBodyChunks != null) {
      bufferedBodyChunks.forEach(ReferenceCountUtil::safeRelease);
      bufferedBodyChunks = null;
    }
  }
}
