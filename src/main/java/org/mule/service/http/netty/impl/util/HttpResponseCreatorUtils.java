package org.mule.service.http.netty.impl.util;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;

import reactor.netty.http.client.HttpClientResponse;

/**
 * Helpers that turn what the client receives into the parts of an {@link HttpResponse}.
 */
public final class HttpResponseCreatorUtils {

  private static final String MULTIPART_MIXED = "multipart/mixed";

  private HttpResponseCreatorUtils() {
    // Nothing to do
  }

  /**
   * @return a builder holding the status, reason phrase and headers of {@code response}.
   */
  public static HttpResponseBuilder buildResponseHeaders(io.netty.handler.codec.http.HttpResponse response) {
    HttpResponseBuilder builder = HttpResponse.builder()
        .statusCode(response.status().code())
        .reasonPhrase(response.status().reasonPhrase());
    // Iterating the Netty headers gives each value of a repeated header as its own entry, so every
    // value is added, not only the last.
    for (Map.Entry<String, String> header : response.headers()) {
      builder.addHeader(header.getKey(), header.getValue());
    }
    return builder;
  }

  public static String extractHeader(io.netty.handler.codec.http.HttpResponse response, String headerName) {
    return response.headers().get(headerName);
  }

  public static String extractHeader(HttpClientResponse response, String headerName) {
    return response.responseHeaders().get(headerName);
  }

  /**
   * @return the length given by a {@code Content-Length} value, or -1 when it is absent or not a number.
   */
  public static long parseContentLength(String contentLength) {
    // A missing header is reported as -1, the same value used for an unparseable one.
    if (contentLength == null) {
      return -1L;
    }
    try {
      // Surrounding whitespace is ignored, so " 12 " gives 12. A negative number such as "-5" also
      // parses and is returned; createEntity then treats it, like -1, as an unknown length.
      return Long.parseLong(contentLength.trim());
    } catch (NumberFormatException e) {
      return -1L;
    }
  }

  /**
   * @param content  the body, or {@code null} when there is none
   * @param length   the body length, or -1 when unknown
   * @param trailers completed with the trailers that follow the body
   * @return the entity of a response with that body
   */
  public static HttpEntity createEntity(InputStream content, String contentType, long length, int statusCode,
                                        CompletableFuture<MultiMap<String, String>> trailers) {
    // Multipart is checked before the empty cases, so a multipart body is kept even with length 0
    // or a 204 or 304 status.
    if (content != null && isMultipartMixed(contentType)) {
      return createMultipartEntity(content, length, contentType, trailers);
    }
    // A known length of 0, or a status that never has a body, gives an empty entity. The trailers
    // future is still attached to it.
    if (content == null || length == 0 || isEmptyResponseStatus(statusCode)) {
      return new EmptyHttpEntity(trailers);
    }
    return StreamWithTrailersEntity.of(content, length, trailers);
  }

  /**
   * @return the entity of a {@code multipart/mixed} body: the raw multipart content, read as a stream.
   */
  public static HttpEntity createMultipartEntity(InputStream content, long length, String contentType,
                                                 CompletableFuture<MultiMap<String, String>> trailers) {
    return StreamWithTrailersEntity.of(content, length, trailers);
  }

  public static boolean isMultipartMixed(String contentType) {
    // Parameters after the type are allowed: "Multipart/Mixed; boundary=x" matches after trimming
    // and lowercasing. Locale.ROOT keeps the lowercasing independent of the default locale.
    return contentType != null && contentType.trim().toLowerCase(Locale.ROOT).startsWith(MULTIPART_MIXED);
  }

  /**
   * @return whether a response with this status never has a body: 1xx, 204 and 304.
   */
  public static boolean isEmptyResponseStatus(int statusCode) {
    // For example, 100 and 199 count as empty, while 200 and 205 do not.
    return (statusCode >= 100 && statusCode < 200) || statusCode == 204 || statusCode == 304;
  }

  /**
   * @return completed with the trailers of {@code response} once its body has ended (empty when it has none).
   */
  public static CompletableFuture<MultiMap<String, String>> trailersAsFuture(HttpClientResponse response) {
    // A response without trailers completes with the shared empty map instead of null.
    return response.trailerHeaders()
        .map(HttpResponseCreatorUtils::toMultiMap)
        .defaultIfEmpty(MultiMap.emptyMultiMap())
        .toFuture();
  }

  /**
   * @return completed with the trailers of {@code entity} once its content is complete (empty when it has none), or
   *         with its error.
   */
  public static CompletableFuture<MultiMap<String, String>> trailersAsFuture(HttpEntity entity) {
    CompletableFuture<MultiMap<String, String>> trailers = new CompletableFuture<>();
    // The future is completed only from the entity's callback. An error there fails it instead of
    // giving empty trailers.
    entity.onComplete((received, error) -> {
      if (error == null) {
        trailers.complete(received);
      } else {
        trailers.completeExceptionally(error);
      }
    });
    return trailers;
  }

  private static MultiMap<String, String> toMultiMap(HttpHeaders headers) {
    // Empty trailers reuse the shared empty map instead of allocating one.
    if (headers.isEmpty()) {
      return MultiMap.emptyMultiMap();
    }
    // Trailer names are matched ignoring case, and put adds a repeated name as another value.
    MultiMap<String, String> trailers = new CaseInsensitiveMultiMap(false);
    headers.forEach(header -> trailers.put(header.getKey(), header.getValue()));
    return trailers;
  }

  /**
   * A streamed body whose completion is reported once its trailers are known.
   */
  private static final class StreamWithTrailersEntity extends InputStreamHttpEntity {

    private final CompletableFuture<MultiMap<String, String>> trailers;

    private StreamWithTrailersEntity(InputStream content, CompletableFuture<MultiMap<String, String>> trailers) {
      super(content);
      this.trailers = trailers;
    }

    private StreamWithTrailersEntity(InputStream content, long length,
                                     CompletableFuture<MultiMap<String, String>> trailers) {
      super(content, length);
      this.trailers = trailers;
    }

    private static HttpEntity of(InputStream content, long length, CompletableFuture<MultiMap<String, String>> trailers) {
      // A negative length means the length is unknown, so the entity is built without one. 0 and
      // above are passed on as the known length.
      return length < 0
          ? new StreamWithTrailersEntity(content, trailers)
          : new StreamWithTrailersEntity(content, length, trailers);
    }

    @Override
    public void onComplete(BiConsumer<? super MultiMap<String, String>, ? super Throwable> completionCallback) {
      // Completion follows the trailers future, not the end of reading the stream. The callback
      // runs once the trailers arrive or fail, and runs at once if that has already happened.
      trailers.whenComplete(completionCallback);
    }
  }
}
