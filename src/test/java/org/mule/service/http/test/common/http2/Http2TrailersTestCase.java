/*
 * Tests HTTP/2 trailers in both directions and several server stream rules, using the server, the
 * Mule client and the service entity factory from the base class. Each test runs before-each to
 * register four handlers: an echo, one that turns query parameters into response trailers, a slow
 * one that signals a latch before it answers, and one that sends an interim 100 before its final
 * 200. The stop test coordinates with the slow handler through the shared latch so the stop lands
 * while a stream is open. One test uses a separate Apache HTTP/2 client to send an explicit Host
 * header.
 */
package org.mule.service.http.test.common.http2;

import io.qameta.allure.Story;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.http.api.domain.entity.FeedableHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.util.HttpResponseCreatorUtils;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.service.http.test.common.util.EchoLikeRequestHandler;

/**
 * Tests HTTP/2 Trailers on both the client and the server side, and the server's rules of a stream: interim responses,
 * Host beside :authority, and a stop that lets the streams in flight finish.
 */
@Story("HTTP/2 Trailers")
class Http2TrailersTestCase extends AbstractHttp2ClientServerTestCase {

  private static final String ECHO_PATH = "/echo";
  private static final String QUERY_PARAMS_TO_TRAILERS_PATH = "/query-params-to-trailers";
  private static final String SLOW_PATH = "/slow";
  private static final String INTERIM_PATH = "/interim";

  private static final String TRAILER_NAME = "the-trailer";
  private static final String TRAILER_CLIENT_TO_SERVER = "client-to-server";
  private static final String TRAILER_SERVER_TO_CLIENT = "server-to-client";

  /**
   * JUnit Jupiter creates a new instance per test method by default, so each test gets a fresh,
   * unreleased latch.
   */
  private final Latch slowRequestReceived = new Latch();

  public Http2TrailersTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void initRequestHandler() {
    server.addRequestHandler(ECHO_PATH, new EchoLikeRequestHandler())
        .start();

    // The response is handed over with an entity that has no data yet; feeding trailers afterwards
    // ends it, so the client sees status 200, an empty body and trailers. For example,
    // "?the-trailer=server-to-client" becomes the trailer the-trailer=server-to-client.
    server.addRequestHandler(QUERY_PARAMS_TO_TRAILERS_PATH, (requestContext, responseCallback) -> {
      FeedableHttpEntity feedableEntity = service.getEntityFactory().feedable();
      HttpResponse response = HttpResponse.builder()
          .statusCode(200)
          .entity(feedableEntity)
          .build();
      responseCallback.responseReady(response, new AbstractHttpServiceTestCase.IgnoreResponseStatusCallback());
      try {
        feedableEntity.completeWithTrailers(requestContext.getRequest().getQueryParams().toImmutableMultiMap());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    })
        .start();

    server.addRequestHandler(SLOW_PATH, (requestContext, responseCallback) -> {
      // Releasing before the sleep tells the test the stream is in flight; the 1000 ms pause keeps
      // it open while the test stops the server.
      slowRequestReceived.release();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the handler still answers 200, so an interrupted
        // sleep does not leave the stream unanswered.
        Thread.currentThread().interrupt();
      }
      responseCallback.responseReady(HttpResponse.builder().statusCode(200).build(), new IgnoreResponseStatusCallback());
    });
    server.addRequestHandler(INTERIM_PATH, (requestContext, responseCallback) -> {
      // Two responseReady calls on one callback: the 100 is interim, and the test passes only if
      // the client ends up with the later 200.
      responseCallback.responseReady(HttpResponse.builder().statusCode(100).build(), new IgnoreResponseStatusCallback());
      responseCallback.responseReady(HttpResponse.builder().statusCode(200).build(), new IgnoreResponseStatusCallback());
    });
  }

  @Test
  void trailersClientToServer() throws Exception {
    FeedableHttpEntity feedableEntity = service.getEntityFactory().feedable();
    HttpRequest request = HttpRequest.builder()
        .uri(urlForPath(server, ECHO_PATH))
        .entity(feedableEntity)
        .build();

    // The request is sent before its entity is complete, so its body is still open when the
    // trailers below are fed and close it.
    CompletableFuture<HttpResponse> responseFuture = client.sendAsync(request);

    feedableEntity.completeWithTrailers(trailersFrom(TRAILER_NAME, TRAILER_CLIENT_TO_SERVER));

    HttpResponse response = responseFuture.get();
    MatcherAssert.assertThat(response.getStatusCode(), Matchers.is(200));

    // The echoed body is expected to contain the string form of the trailers received by the server.
    String bodyText = new String(response.getEntity().getBytes());
    MatcherAssert.assertThat(bodyText, Matchers.containsString(multimapStringFor(TRAILER_NAME, TRAILER_CLIENT_TO_SERVER)));
  }

  @Test
  void trailersServerToClient() throws Exception {
    HttpRequest request = HttpRequest.builder()
        .uri(urlForPath(server, QUERY_PARAMS_TO_TRAILERS_PATH + "?" + TRAILER_NAME + "=" + TRAILER_SERVER_TO_CLIENT))
        .build();

    HttpResponse response = client.send(request);

    MatcherAssert.assertThat(response.getStatusCode(), Matchers.is(200));
    // Trailers arrive after the body, so they are read through a future derived from the response
    // entity rather than from the headers.
    MultiMap<String, String> responseTrailers = HttpResponseCreatorUtils.trailersAsFuture(response.getEntity()).get();
    MatcherAssert.assertThat(responseTrailers.get(TRAILER_NAME), Matchers.is(TRAILER_SERVER_TO_CLIENT));
  }

  @Test
  void streamInFlightIsAnsweredWhenTheServerStops() throws Exception {
    CompletableFuture<HttpResponse> responseFuture =
        client.sendAsync(HttpRequest.builder().uri(urlForPath(server, SLOW_PATH)).build());
    // Waiting here guarantees the handler already holds the stream before stop is called; the 200
    // then shows stop lets it finish.
    slowRequestReceived.await();
    server.stop();
    MatcherAssert.assertThat(responseFuture.get().getStatusCode(), Matchers.is(200));
  }

  @Test
  void requestWithAuthorityAndHostIsAccepted() throws Exception {
    try (CloseableHttpAsyncClient h2Client = HttpAsyncClients.createHttp2Default()) {
      h2Client.start();
      SimpleHttpRequest request = SimpleHttpRequest.create("GET", urlForPath(server, ECHO_PATH));
      // The client also sends :authority derived from the URL, so the request carries both; the
      // server must answer 200 instead of rejecting it.
      request.setHeader("Host", "localhost:" + port);
      SimpleHttpResponse response = h2Client.execute(request, new IgnoreFutureCallback()).get();
      MatcherAssert.assertThat(response.getCode(), Matchers.is(200));
    }
  }

  @Test
  void interimResponseIsFollowedByTheFinalOne() throws Exception {
    HttpResponse response = client.send(HttpRequest.builder().uri(urlForPath(server, INTERIM_PATH)).build());
    MatcherAssert.assertThat(response.getStatusCode(), Matchers.is(200));
  }

  private static MultiMap<String, String> trailersFrom(String name, String value) {
    MultiMap<String, String> reqTrailers = new MultiMap.StringMultiMap();
    reqTrailers.put(name, value);
    return reqTrailers;
  }

  private static String multimapStringFor(String name, String value) {
    // For example, ("the-trailer", "client-to-server") yields "trailers:
    // MultiMap{[the-trailer=[client-to-server]]}", the form the echo body is searched for.
    return "trailers: MultiMap{[%s=[%s]]}".formatted(name, value);
  }

}
