package org.mule.service.http.netty.impl.message;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.http.api.domain.entity.Feedable;
import org.mule.runtime.http.api.domain.entity.FeedableHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServerProperties;

import reactor.netty.http.client.HttpClientResponse;

/**
 * Wraps Reactor Netty's {@link HttpClientResponse} to the HTTP Service model. This object can be fed with the data to expose as
 * a response.
 */
public class ReactorNettyResponseWrapper implements HttpResponse, Feedable {

  private final HttpClientResponse response;
  private final HttpEntity entity;

  private final LazyValue<MultiMap<String, String>> headersAsMultiMap;

  private final Feedable feedableDelegate;

  /**
   * Uses the same entity both as the exposed content and as the feed target, so bytes fed to this
   * wrapper show up in getEntity().
   */
  public ReactorNettyResponseWrapper(HttpClientResponse response, FeedableHttpEntity entity) {
    this(response, entity, entity);
  }

  public ReactorNettyResponseWrapper(HttpClientResponse response, HttpEntity entity, Feedable feedableDelegate) {
    this.response = response;
    this.entity = entity;
    // Built once, on the first getHeaders() call, as a copy of the Netty headers at that moment.
    this.headersAsMultiMap = new LazyValue<>(() -> headersToMultiMap(response.responseHeaders()));
    this.feedableDelegate = feedableDelegate;
  }

  @Override
  public int getStatusCode() {
    return response.status().code();
  }

  @Override
  public String getReasonPhrase() {
    return response.status().reasonPhrase();
  }

  @Override
  public HttpEntity getEntity() {
    return entity;
  }

  public Collection<String> getHeaderNames() {
    return response.responseHeaders().names();
  }

  @Override
  public String getHeaderValue(String name) {
    // No special work needed since Netty does this automatically
    return response.responseHeaders().getAsString(name);
  }

  public String getHeaderValueIgnoreCase(String name) {
    // Netty is always ignore case, that's why I don't need this special method
    return response.responseHeaders().getAsString(name);
  }

  public Collection<String> getHeaderValues(String name) {
    // No special work needed since Netty does this automatically
    return response.responseHeaders().getAll(name);
  }

  public Collection<String> getHeaderValuesIgnoreCase(String name) {
    // Netty is always ignore case, that's why I don't need this special method
    return response.responseHeaders().getAll(name);
  }

  @Override
  public MultiMap<String, String> getHeaders() {
    return headersAsMultiMap.get();
  }

  private static MultiMap<String, String> headersToMultiMap(HttpHeaders nettyHeaders) {
    // Key case handling follows the server's PRESERVE_HEADER_CASE property.
    MultiMap<String, String> asMultiMap = new CaseInsensitiveMultiMap(!HttpServerProperties.PRESERVE_HEADER_CASE);
    // A header that repeats yields one entry per value, so all of its values are kept under one
    // key.
    nettyHeaders.iteratorAsString().forEachRemaining(header -> asMultiMap.put(header.getKey(), header.getValue()));
    return asMultiMap;
  }

  /**
   * All feeding calls only forward to the delegate. With the two-argument constructor, the
   * delegate is the entity returned by getEntity().
   */
  @Override
  public void feed(ByteBuffer nioBuffer) throws IOException {
    feedableDelegate.feed(nioBuffer);
  }

  @Override
  public void error(Exception exception) {
    feedableDelegate.error(exception);
  }

  @Override
  public void complete() throws IOException {
    feedableDelegate.complete();
  }

  @Override
  public void completeWithTrailers(MultiMap<String, String> mapTrailers) throws IOException {
    feedableDelegate.completeWithTrailers(mapTrailers);
  }
}
