package org.mule.service.http.netty.impl.client;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.EXPECT;
import static io.netty.handler.codec.http.HttpHeaderNames.TRANSFER_ENCODING;
import static io.netty.handler.codec.http.HttpHeaderValues.CHUNKED;
import static org.mule.service.http.netty.impl.client.ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX;
import static org.mule.service.http.netty.impl.client.auth.AuthClientHandler.AUTH_ENGINE_ATTR;
import static org.mule.service.http.netty.impl.util.CursorUtils.keepingCursorOpen;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.OptionalLong;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import org.mule.runtime.http.api.domain.entity.FeedableHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.service.http.netty.impl.client.ClientExpectContinueHandler.Expect100ContinueContext;
import org.mule.service.http.netty.impl.client.auth.AuthClientHandler;
import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.netty.ByteBufFlux;
import reactor.netty.Connection;
import reactor.netty.NettyOutbound;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientRequest;
import reactor.netty.http.client.HttpClientResponse;

/**
 * Sends requests through a configured Reactor Netty {@link HttpClient}: it sets the request headers and body, and puts on
 * each connection what the request needs ({@link ClientExpectContinueHandler} for an {@code Expect} header,
 * {@link AuthClientHandler} for authentication, and the channel attributes they read). A request whose entity is fed ends
 * with the trailers it is completed with.
 */
public class ReactorNettyClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReactorNettyClient.class);

  /**
   * The entity of the request being sent on a channel, for the handlers that send its body again.
   */
  public static final AttributeKey<HttpEntity> HTTP_ENTITY_ATTR = AttributeKey.valueOf("HTTP_ENTITY");

  private static final String EXPECT_CONTINUE_HANDLER = "clientExpectContinue";
  private static final String AUTH_HANDLER = "clientAuth";
  private static final String TRAILERS_HANDLER = "clientRequestTrailers";
  private static final int BODY_CHUNK_SIZE = 32 * 1024;

  private final String clientName;
  private final HttpClient httpClient;
  private final Executor ioExecutor;
  private final Scheduler ioScheduler;

  /**
   * @param httpClient  the configured client the requests go through
   * @param ioExecutor  runs the blocking work of a request: reading its body
   * @param ioScheduler the same executor, as a Reactor scheduler
   */
  public ReactorNettyClient(String clientName, HttpClient httpClient, Executor ioExecutor, Scheduler ioScheduler) {
    this.clientName = clientName;
    this.httpClient = httpClient;
    this.ioExecutor = ioExecutor;
    this.ioScheduler = ioScheduler;
  }

  /**
   * Sends a request, and hands the response head and body to {@code responseHandler}.
   *
   * @param headers         the request headers; a known, non-zero body length replaces their {@code Content-Length}, and a
   *                        body of unknown length is sent chunked unless they give a {@code Content-Length}
   * @param authEngine      the authentication of the request, or {@code null}
   * @param responseTimeout the longest wait between two reads of the response, or {@code null} for none
   */
  public <T> Flux<T> request(String method, URI uri, HttpHeaders headers, HttpEntity entity,
                             AuthenticationEngine authEngine, Duration responseTimeout,
                             BiFunction<? super HttpClientResponse, ? super ByteBufFlux,
                                 ? extends Publisher<T>> responseHandler) {
    return httpClient
        .request(HttpMethod.valueOf(method))
        .uri(uri)
        .send((request, outbound) -> {
          // 0 means no body (also for a null entity) and -1 a body of unknown length; headers, the
          // expect context and the body all branch on this one value.
          long length = bodyLength(entity);
          setHeaders(request, headers, length);
          if (responseTimeout != null) {
            request.responseTimeout(responseTimeout);
          }
          boolean expect = headers.contains(EXPECT);
          // The context exists only when there is a body to hold back; for an unknown length it
          // carries no Content-Length value.
          Expect100ContinueContext expectContext = length != 0 && expect
              ? new Expect100ContinueContext(entity, length > 0 ? String.valueOf(length) : null)
              : null;
          // Runs on the connection the request is given, so handlers and attributes are set before
          // the head is written.
          outbound.withConnection(connection -> prepareConnection(connection, expect, entity, authEngine, expectContext));
          return body(outbound, entity, length, expectContext != null);
        })
        .response(responseHandler);
  }

  /**
   * A non-streaming entity without a declared length is measured by reading its bytes; if that
   * read fails, the length counts as unknown and the body goes chunked.
   */
  private static long bodyLength(HttpEntity entity) {
    if (entity == null) {
      return 0;
    }
    OptionalLong length = entity.getBytesLength();
    if (length.isPresent()) {
      return length.getAsLong();
    }
    if (!entity.isStreaming()) {
      try {
        return entity.getBytes().length;
      } catch (IOException e) {
        return -1;
      }
    }
    return -1;
  }

  private static void setHeaders(HttpClientRequest request, HttpHeaders headers, long length) {
    HttpHeaders requestHeaders = request.requestHeaders();
    // Set rather than added, so that a header given by the caller replaces the default one.
    headers.names().forEach(name -> requestHeaders.set(name, headers.getAll(name)));
    // A length of 0 leaves the caller's headers as they are.
    if (length > 0) {
      requestHeaders.set(CONTENT_LENGTH, length);
      requestHeaders.remove(TRANSFER_ENCODING);
    } else if (length < 0) {
      // Both headers must not go together, so a caller's Content-Length wins over chunking.
      if (requestHeaders.contains(CONTENT_LENGTH)) {
        requestHeaders.remove(TRANSFER_ENCODING);
      } else {
        requestHeaders.set(TRANSFER_ENCODING, CHUNKED);
      }
    }
  }

  private void prepareConnection(Connection connection, boolean expectHeader, HttpEntity entity,
                                 AuthenticationEngine authEngine, Expect100ContinueContext expectContext) {
    Channel channel = connection.channel();
    // Set even when null, so a reused connection drops what an earlier request put there.
    channel.attr(HTTP_ENTITY_ATTR).set(entity);
    channel.attr(AUTH_ENGINE_ATTR).set(authEngine);
    channel.attr(EXPECT_100_CONTINUE_CTX).set(expectContext);
    // Added in this order, the expect-continue handler comes first after the HTTP codec and sees the requests that the
    // authentication handler replays.
    if (expectHeader) {
      connection.addHandlerLast(EXPECT_CONTINUE_HANDLER, new ClientExpectContinueHandler(ioExecutor));
    }
    if (authEngine != null) {
      connection.addHandlerLast(AUTH_HANDLER, new AuthClientHandler(clientName));
    }
    if (entity instanceof FeedableHttpEntity) {
      connection.addHandlerLast(TRAILERS_HANDLER, new RequestTrailers(entity));
    }
  }

  private Publisher<Void> body(NettyOutbound outbound, HttpEntity entity, long length, boolean sentAfterContinue) {
    // Also covers a null entity, since its length is 0, so the entity is never null below.
    if (length == 0) {
      return Mono.empty();
    }
    if (sentAfterContinue) {
      // Only the head goes now: ClientExpectContinueHandler writes the body once the server accepts it.
      return outbound.then();
    }
    if (!entity.isStreaming()) {
      // Deferred until subscription, so a failing getBytes becomes an error signal of the send.
      return outbound.send(Mono.fromCallable(() -> Unpooled.wrappedBuffer(entity.getBytes())));
    }
    return outbound.send(readContent(entity, outbound.alloc()));
  }

  private Flux<ByteBuf> readContent(HttpEntity entity, ByteBufAllocator allocator) {
    // A cursor is kept open by the close below, to be rewound when the body is sent again. A read holds the entity, as the
    // rewind does, and none starts once the exchange is cancelled: the rewind waits for the read under way, and the
    // exchange that sends the body again has the cursor to itself.
    AtomicBoolean cancelled = new AtomicBoolean();
    // Each round reads up to 32 KiB into a new buffer; writeBytes gives -1 at end of stream, which
    // completes the flux.
    return Flux.<ByteBuf, InputStream>generate(() -> keepingCursorOpen(entity.getContent()), (content, sink) -> {
      // Allocated before the read, so every path that does not emit it must release it.
      ByteBuf chunk = allocator.buffer(BODY_CHUNK_SIZE);
      try {
        int read;
        synchronized (entity) {
          read = cancelled.get() ? -1 : chunk.writeBytes(content, BODY_CHUNK_SIZE);
        }
        if (read < 0) {
          chunk.release();
          sink.complete();
        } else {
          sink.next(chunk);
        }
      } catch (IOException e) {
        chunk.release();
        sink.error(e);
      }
      return content;
    }, content -> {
      try {
        content.close();
      } catch (IOException e) {
        LOGGER.debug("Failed to close the request body of client '{}'", clientName, e);
      }
    }).subscribeOn(ioScheduler).doOnCancel(() -> cancelled.set(true));
  }

  /**
   * Puts the trailers of a fed request entity on the end of the request, once the entity is complete.
   */
  private static final class RequestTrailers extends ChannelOutboundHandlerAdapter {

    private final HttpEntity entity;

    private RequestTrailers(HttpEntity entity) {
      this.entity = entity;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
      if (!(msg instanceof LastHttpContent last)) {
        ctx.write(msg, promise);
        return;
      }
      // The last content waits until the entity is complete; the promise is completed by this
      // later write, not by the call.
      entity.onComplete((trailers, error) -> {
        LastHttpContent end = last;
        if (error == null && !trailers.isEmpty()) {
          // The shared empty last content takes no added trailers, so a new one carries them.
          end = last == LastHttpContent.EMPTY_LAST_CONTENT ? new DefaultLastHttpContent() : last;
          for (String name : trailers.keySet()) {
            end.trailingHeaders().add(name, trailers.getAll(name));
          }
        }
        // On error or with no trailers, the original last content goes unchanged.
        ctx.writeAndFlush(end, promise);
      });
    }
  }
}
