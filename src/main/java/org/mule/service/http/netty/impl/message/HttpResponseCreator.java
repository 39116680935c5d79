/*
 * Turns Netty and Reactor Netty client responses into Mule HttpResponse objects, choosing the
 * entity type from the status code and the Content-Type and Content-Length headers. The create
 * methods wrap a body that is already available, either a stream or an aggregated buffer. The
 * createFeedable methods return a ReactorNettyResponseWrapper whose third argument is the object
 * that later receives body data or trailers, so the entity can be filled while the caller already
 * holds the response.
 */
package org.mule.service.http.netty.impl.message;

import static io.netty.buffer.ByteBufUtil.getBytes;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.mule.runtime.api.util.MultiMap.emptyMultiMap;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.buildResponseHeaders;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.createEntity;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.createMultipartEntity;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.extractHeader;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.isEmptyResponseStatus;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.isMultipartMixed;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.parseContentLength;
import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.trailersAsFuture;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.service.http.netty.impl.message.content.NettyFeedableHttpEntity;
import org.mule.service.http.netty.impl.message.content.OnlyTrailersFeedable;
import org.mule.service.http.netty.impl.message.content.StreamAndFutureFeedable;
import org.mule.service.http.netty.impl.streaming.BlockingBidirectionalStream;
import org.mule.service.http.netty.impl.streaming.CancelableOutputStream;

import reactor.netty.http.client.HttpClientResponse;

public class HttpResponseCreator {

  /**
   * Header names are kept in lower case because that is the form passed to extractHeader on every
   * lookup in this class.
   */
  private static final String HEADER_CONTENT_TYPE = "Content-Type".toLowerCase();
  private static final String HEADER_CONTENT_LENGTH = "Content-Length".toLowerCase();
  /**
   * Used as the body when no buffer is given, so the entity length computed from bytes.length is
   * 0.
   */
  public static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * Creates a new {@link HttpResponse} from a Netty response and its content stream.
   */
  public HttpResponse create(io.netty.handler.codec.http.HttpResponse response, InputStream inputStream) {
    HttpResponseBuilder responseBuilder = buildResponseHeaders(response);
    String contentType = extractHeader(response, HEADER_CONTENT_TYPE);
    String contentLengthAsString = extractHeader(response, HEADER_CONTENT_LENGTH);
    long contentLength = parseContentLength(contentLengthAsString);

    // This overload reads no trailers from the response, so the entity gets an already completed
    // empty trailer map.
    responseBuilder.entity(createEntity(inputStream, contentType, contentLength, response.status().code(),
                                        completedFuture(emptyMultiMap())));

    return responseBuilder.build();
  }

  /**
   * Creates a new {@link HttpResponse} from a Reactor Netty response and its aggregated body.
   */
  public HttpResponse create(HttpClientResponse response, ByteBuf byteBuf) {
    // A null buffer gives an empty array and a null stream, so the entity gets length 0. Otherwise
    // the length is the number of bytes actually copied out of the buffer, not the Content-Length
    // header.
    byte[] bytes = byteBuf == null ? EMPTY_BYTES : getBytes(byteBuf);
    InputStream inputStream = byteBuf == null ? null : new ByteArrayInputStream(bytes);
    int statusCode = response.status().code();
    String contentType = extractHeader(response, HEADER_CONTENT_TYPE);
    CompletableFuture<MultiMap<String, String>> trailersFuture = trailersAsFuture(response);
    HttpEntity entity = createEntity(inputStream, contentType, bytes.length, statusCode, trailersFuture);

    // The body is already complete here, so the only thing left to feed later is the trailers.
    return new ReactorNettyResponseWrapper(response, entity, new OnlyTrailersFeedable(trailersFuture));
  }

  /**
   * Creates a new {@link HttpResponse} with a feedable entity.
   */
  public ReactorNettyResponseWrapper createFeedable(HttpClientResponse response) {
    // Passes no cancellation callback.
    return createFeedable(response, null);
  }

  /**
   * Creates a new {@link HttpResponse} with a streaming entity that calls {@code onDownstreamCancelled}, to
   * interact with upstream consumer
   */
  public ReactorNettyResponseWrapper createFeedable(HttpClientResponse response, Runnable onDownstreamCancelled) {
    int statusCode = response.status().code();
    String contentType = extractHeader(response, HEADER_CONTENT_TYPE);
    String contentLength = extractHeader(response, HEADER_CONTENT_LENGTH);
    long contentLengthAsLong = parseContentLength(contentLength);

    // The multipart check comes first, so a multipart/mixed response takes this branch even when
    // its length parses to 0 or its status counts as empty.
    if (isMultipartMixed(contentType)) {
      CompletableFuture<MultiMap<String, String>> futureTrailers = trailersAsFuture(response);
      // The feeder writes into dataSink, and the multipart entity reads from the paired input
      // stream of the same bidirectional stream.
      BlockingBidirectionalStream bidirectionalStream = new BlockingBidirectionalStream();
      CancelableOutputStream dataSink = bidirectionalStream.getOutputStream();
      HttpEntity entity = createMultipartEntity(bidirectionalStream.getInputStream(),
                                                contentLengthAsLong,
                                                contentType,
                                                futureTrailers);

      return new ReactorNettyResponseWrapper(response, entity, new StreamAndFutureFeedable(dataSink, futureTrailers));
    } else if (contentLengthAsLong != 0 && !isEmptyResponseStatus(statusCode)) {
      NettyFeedableHttpEntity entity = new NettyFeedableHttpEntity(contentLengthAsLong, onDownstreamCancelled);

      // The entity is passed twice because it is both the body the caller reads and the target
      // that incoming data is fed into.
      return new ReactorNettyResponseWrapper(response, entity, entity);
    } else {
      // With no body expected, the entity stays empty and only carries the future trailers, which
      // the OnlyTrailersFeedable completes.
      CompletableFuture<MultiMap<String, String>> futureTrailers = trailersAsFuture(response);
      EmptyHttpEntity entity = new EmptyHttpEntity(futureTrailers);

      return new ReactorNettyResponseWrapper(response, entity, new OnlyTrailersFeedable(futureTrailers));
    }
  }
}
