/*
 * Request handler that blocks on the calling thread until the whole request body is read and then
 * until the trailers future completes. It answers in a single responseReady call: a 200 whose body
 * is the decoded request body followed by "trailers: " and the trailers, or a 500 carrying the
 * exception's toString when either wait fails.
 */
package org.mule.service.http.test.common.util;

import static org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils.trailersAsFuture;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase.IgnoreResponseStatusCallback;

/**
 * Answers 200 with the request body followed by the request trailers, as {@code "trailers: " + trailers}; 500 with the
 * error when the body can't be read.
 */
public class EchoLikeRequestHandler implements RequestHandler {

  @Override
  public void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    HttpEntity entity = requestContext.getRequest().getEntity();
    // The future is taken before the body is read, and trailers.get() is only called after
    // getBytes has consumed the body. An ExecutionException from the future falls into the same
    // catch and yields the 500.
    CompletableFuture<MultiMap<String, String>> trailers = trailersAsFuture(entity);
    int status;
    String body;
    try {
      // The body bytes are decoded with the platform default charset, and the reply body is
      // encoded back with the same charset.
      body = new String(entity.getBytes()) + "trailers: " + trailers.get();
      status = 200;
    } catch (Exception e) {
      body = e.toString();
      status = 500;
    }
    responseCallback.responseReady(HttpResponse.builder().statusCode(status).entity(new ByteArrayHttpEntity(body.getBytes()))
        .build(), new IgnoreResponseStatusCallback());
  }
}
