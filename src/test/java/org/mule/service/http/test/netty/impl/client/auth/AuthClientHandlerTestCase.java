/*
 * Drives AuthClientHandler through an EmbeddedChannel with ClientExpectContinueHandler ahead of
 * it, feeding request parts outbound and responses inbound by hand and checking what leaves each
 * end of the pipeline. A mocked AuthenticationEngine stored as a channel attribute stands in for
 * the scheme. Its stubbed hasFinished answers decide which 401 round counts as the last one, and
 * getNextHeader maps each challenge string to the next Authorization value. The tests cover body
 * replay after a 401, suppression of the 401 and its body, error propagation, release of a kept
 * body, removal and return of Expect: 100-continue, and picking the engine's challenge when
 * several are offered. Every test gets a fresh channel and executor, and tearDown closes both, so
 * no stubbing or buffered state carries over between tests.
 */
package org.mule.service.http.test.netty.impl.client.auth;

import static io.netty.buffer.Unpooled.wrappedBuffer;
import static io.netty.handler.codec.http.HttpMethod.POST;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpResponseStatus.UNAUTHORIZED;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.Executors.newSingleThreadExecutor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.BASIC;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;
import static org.mule.service.http.netty.impl.client.auth.AuthClientHandler.AUTH_ENGINE_ATTR;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.qameta.allure.Description;
import io.qameta.allure.Issue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.service.http.netty.impl.client.ClientExpectContinueHandler;
import org.mule.service.http.netty.impl.client.auth.AuthClientHandler;
import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;
import org.mule.service.http.test.common.AbstractHttpTestCase;

/**
 * Tests for the {@link AuthClientHandler} which intercepts HTTP 401 responses and replays requests with updated authentication headers. This test verifies that body content is properly preserved and replayed for multi-round authentication scenarios such as NTLM.
 */
@Issue("W-21615520")
public class AuthClientHandlerTestCase extends AbstractHttpTestCase {

  /**
   * Opaque header values. The mock matches getNextHeader arguments by exact string equality, so a
   * test sees the stubbed answer only when the handler passes exactly one of these challenge
   * strings.
   */
  private static final String TEST_URI = "/test";
  private static final String TEST_PAYLOAD = "test-body";
  private static final String AUTH_HEADER_TYPE1 = "NTLM Type1Message";
  private static final String AUTH_HEADER_TYPE3 = "NTLM Type3Message";
  private static final String WWW_AUTH_CHALLENGE = "NTLM ServerChallenge";
  /**
   * A bare scheme with no token, used as the first 401 of a multi-round flow, before the server
   * has sent a challenge.
   */
  private static final String WWW_AUTH_REQUIRED = "NTLM";

  /**
   * Rebuilt in setUp for each test. Outbound reads return what reaches the head, and inbound reads
   * return what reaches the tail.
   */
  private EmbeddedChannel channel;
  /**
   * Shared by most tests through the channel attribute. Tests that need different stubbing either
   * restub it or build their own engine and channel.
   */
  private AuthenticationEngine mockAuthEngine;
  private ExecutorService ioExecutor;

  @BeforeEach
  void setUp() {
    // Handed to ClientExpectContinueHandler. Its lifetime is tied to the test so that nothing
    // scheduled on it outlives the channel.
    ioExecutor = newSingleThreadExecutor();

    mockAuthEngine = mock(AuthenticationEngine.class);
    // The NTLM type is what the challenge-selection tests depend on: the handler is expected to
    // answer the WWW-Authenticate value of this scheme and skip the others.
    when(mockAuthEngine.getType()).thenReturn(NTLM);
    when(mockAuthEngine.requiresConnectionAffinity()).thenReturn(true);
    // Mockito hands out consecutive answers in call order and repeats the last one, so the first
    // two checks report the engine unfinished and every later check reports it finished. With an
    // Expect header, this means the send check and the 401 check see false and the check after the
    // new header sees true, which makes the first replay the final round.
    when(mockAuthEngine.hasFinished()).thenReturn(false, false, true);

    // Netty passes outbound writes from the last handler toward the first, so a request goes
    // through AuthClientHandler before ClientExpectContinueHandler. Responses go through
    // ClientExpectContinueHandler first.
    channel = new EmbeddedChannel(new ClientExpectContinueHandler(ioExecutor), new AuthClientHandler("test client"));
    // Set before any write, so the first request already sees an engine. The no-engine tests build
    // their own channel without this attribute.
    channel.attr(AUTH_ENGINE_ATTR).set(mockAuthEngine);
  }

  @AfterEach
  void tearDown() {
    // Null checks keep teardown from throwing if setUp failed partway through.
    if (channel != null) {
      channel.close();
    }
    if (ioExecutor != null) {
      // shutdownNow also drops queued tasks, so no work scheduled by ClientExpectContinueHandler
      // runs after the channel is closed.
      ioExecutor.shutdownNow();
    }
  }

  @Test
  @Description("Verifies that non-401 responses are propagated normally without interception")
  void successfulResponseIsNotIntercepted() {
    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    // The request head and an empty last content together make a complete request with no body, so
    // the handler is not waiting on more body when the response arrives.
    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // A FullHttpResponse is also a LastHttpContent, so this single inbound message both starts and
    // ends the response.
    FullHttpResponse okResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, OK);
    channel.writeInbound(okResponse);

    // Nothing is read outbound first. This test only checks that a 200 reaches the tail unchanged.
    Object inboundMsg = channel.readInbound();
    MatcherAssert.assertThat("200 OK should be propagated", inboundMsg, notNullValue());
    MatcherAssert.assertThat("Response should be the 200 OK", inboundMsg, instanceOf(FullHttpResponse.class));
    FullHttpResponse receivedResponse = (FullHttpResponse) inboundMsg;
    MatcherAssert.assertThat("Status should be 200 OK", receivedResponse.status(), is(OK));
    // The response is reference counted. Releasing the copy read here keeps the leak detector
    // quiet.
    receivedResponse.release();
  }

  @Test
  @Description("Verifies that 401 is ignored when auth engine is finished")
  void status401IsPropagatedWhenAuthIsFinished() {
    // A single answer replaces the setUp sequence, so every check reports finished, including the
    // one made when the 401 arrives.
    when(mockAuthEngine.hasFinished()).thenReturn(true);

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Server responds 401 WWW-Authenticate: NTLM
    FullHttpResponse unauthorizedResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    // The 401 carries only a bare scheme. Because the engine reports finished, the challenge is
    // never passed to getNextHeader, and the response is expected to reach the tail as is.
    unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_REQUIRED);
    channel.writeInbound(unauthorizedResponse);

    Object inboundMsg = channel.readInbound();
    MatcherAssert.assertThat("401 should be propagated when auth is finished", inboundMsg, notNullValue());
    MatcherAssert.assertThat("Response should be the 401", inboundMsg, instanceOf(FullHttpResponse.class));
    FullHttpResponse received = (FullHttpResponse) inboundMsg;
    MatcherAssert.assertThat("Status should be 401", received.status(), is(UNAUTHORIZED));
    received.release();
  }

  @Test
  @Description("Verifies that body chunks are buffered and replayed correctly for non-cursor streams")
  void bodyChunksAreReplayedCorrectly() throws Exception {
    // Only this exact challenge is stubbed. For any other argument, Mockito returns null, the
    // default for a String return.
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    // The request already carries a first-round Authorization value. Replays are expected to
    // replace it with the engine's answer.
    request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);

    // Create multi-chunk body
    ByteBuf chunk1 = wrappedBuffer("chunk1".getBytes());
    ByteBuf chunk2 = wrappedBuffer("chunk2".getBytes());

    channel.writeOutbound(request);
    channel.writeOutbound(new DefaultHttpContent(chunk1));
    channel.writeOutbound(new DefaultLastHttpContent(chunk2));

    // Server responds 401
    HttpResponse unauthorizedResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);
    // A non-full 401 head. The handler is not expected to replay until the response's last content
    // arrives below.
    channel.writeInbound(unauthorizedResponse);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Handler should replay request with all body chunks
    Object retriedReq = channel.readOutbound();
    MatcherAssert.assertThat("Retried request should be written", retriedReq, notNullValue());

    Object firstChunk = channel.readOutbound();
    MatcherAssert.assertThat("First body chunk should be replayed", firstChunk, notNullValue());
    MatcherAssert.assertThat("Should be HttpContent", firstChunk, instanceOf(HttpContent.class));

    Object secondChunk = channel.readOutbound();
    MatcherAssert.assertThat("Second body chunk should be replayed", secondChunk, notNullValue());
    MatcherAssert.assertThat("Should be LastHttpContent", secondChunk, instanceOf(LastHttpContent.class));

    ByteBuf firstContent = ((HttpContent) firstChunk).content();
    byte[] firstBytes = new byte[firstContent.readableBytes()];
    // getBytes with an absolute index copies without moving the buffer's reader index, so the
    // content still reads whole if it is inspected again.
    firstContent.getBytes(0, firstBytes);
    MatcherAssert.assertThat("First chunk content should match", new String(firstBytes), equalTo("chunk1"));

    ByteBuf secondContent = ((HttpContent) secondChunk).content();
    byte[] secondBytes = new byte[secondContent.readableBytes()];
    secondContent.getBytes(0, secondBytes);
    MatcherAssert.assertThat("Second chunk content should match", new String(secondBytes), equalTo("chunk2"));

    ((HttpContent) firstChunk).release();
    ((HttpContent) secondChunk).release();
  }

  @Test
  @Description("Verifies that a 401 that comes while the body still goes out is replayed once the whole request is written")
  void status401BeforeTheEndOfTheBodyIsReplayedAfterIt() throws Exception {
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    // The request is written without its last content, so it is still open when the 401 arrives.
    channel.writeOutbound(new DefaultHttpRequest(HTTP_1_1, POST, TEST_URI));
    channel.writeOutbound(new DefaultHttpContent(wrappedBuffer("chunk1".getBytes())));
    // Discards the head and the first chunk that already went out, so the null check below sees
    // only what the 401 causes.
    channel.readOutbound();
    channel.readOutbound();

    FullHttpResponse unauthorized = new DefaultFullHttpResponse(HTTP_1_1, UNAUTHORIZED);
    unauthorized.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);
    channel.writeInbound(unauthorized);
    // The test expects the handler to hold the replay while part of the original body has not yet
    // been written.
    MatcherAssert.assertThat("No replay while the request is not whole", channel.readOutbound(), nullValue());

    // Finishing the body is expected to trigger the deferred replay. The first read drops this
    // last chunk of the original request as it passes through.
    channel.writeOutbound(new DefaultLastHttpContent(wrappedBuffer("chunk2".getBytes())));
    channel.readOutbound();
    // The replay is expected as head, chunk1, chunk2, in the original order. Here chunk2 comes
    // back as the final content, because it was written as a DefaultLastHttpContent.
    MatcherAssert.assertThat(channel.readOutbound(), instanceOf(HttpRequest.class));
    MatcherAssert.assertThat(((HttpContent) channel.readOutbound()).content().toString(UTF_8), is("chunk1"));
    MatcherAssert.assertThat(((HttpContent) channel.readOutbound()).content().toString(UTF_8), is("chunk2"));
  }

  @Test
  @Description("Verifies that the body kept for a replay is released when the handler leaves the connection, as it does when the connection goes back to the pool")
  void bufferedBodyIsReleasedWhenTheHandlerIsRemoved() {
    // wrappedBuffer starts at reference count 1. The test releases the forwarded content once and
    // then expects the count to reach 0 after the handler is removed. So any reference the handler
    // holds for a possible replay has to be given back when it is removed.
    ByteBuf body = wrappedBuffer(TEST_PAYLOAD.getBytes());
    channel.writeOutbound(new DefaultHttpRequest(HTTP_1_1, POST, TEST_URI));
    channel.writeOutbound(new DefaultLastHttpContent(body));
    // Drops the forwarded head. The next line releases the forwarded body content, so the only
    // references left are those held inside the handler.
    channel.readOutbound();
    ((HttpContent) channel.readOutbound()).release();

    // Removing the handler by class makes Netty call its handlerRemoved. That path stands in for
    // the connection returning to the pool.
    channel.pipeline().remove(AuthClientHandler.class);

    MatcherAssert.assertThat(body.refCnt(), is(0));
  }

  @Test
  @Description("Verifies that 401 with chunked body is fully drained before replay")
  void status401ChunkedBodyIsDrainedBeforeReplay() throws Exception {
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);

    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    HttpResponse unauthorizedResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);

    // Error body in multiple chunks (not full)
    ByteBuf errorBody = wrappedBuffer("error message".getBytes());

    // The original request head and end were not read out beforehand, so outbound still holds them
    // ahead of any replay.
    channel.writeInbound(unauthorizedResponse);
    channel.writeInbound(new DefaultHttpContent(errorBody));
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    Object inboundMsg = channel.readInbound();
    // The 401 head and its body chunk are all expected to stay out of the inbound queue.
    MatcherAssert.assertThat("401 and its body should be suppressed", inboundMsg, nullValue());

    Object retriedReq = channel.readOutbound();
    MatcherAssert.assertThat("Retried request should be written after body is drained", retriedReq, notNullValue());
  }

  @Test
  @Description("Verifies that when auth engine fails to generate next header, the error is propagated")
  void authEngineFailurePropagatesError() throws Exception {
    AtomicReference<Throwable> caughtException = new AtomicReference<>();
    // A tail handler that records the exception. Without it, EmbeddedChannel would store the
    // exception reaching the pipeline's end and rethrow it from a later write or read call, ending
    // the test before its assertions.
    channel.pipeline().addLast(new ChannelInboundHandlerAdapter() {

      @Override
      public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        caughtException.set(cause);
      }
    });

    // Makes the engine fail exactly at the point where the handler asks for the next Authorization
    // value.
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenThrow(new RuntimeException("Failed to generate auth header"));

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);

    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Drains the original head and end, so the flow below starts from an empty outbound queue.
    channel.readOutbound();
    channel.readOutbound();

    HttpResponse unauthorizedResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);

    channel.writeInbound(unauthorizedResponse);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // The failure is expected while the 401's last content is handled, and by then the catching
    // handler has already recorded it.
    Object inboundMsg = channel.readInbound();

    // When getNextHeader fails, the 401 response is suppressed (not forwarded downstream)
    // and the exception is fired to downstream handlers.
    // We verify that:
    // 1. The 401 response is suppressed (null)
    // 2. An exception was caught and propagated downstream
    MatcherAssert.assertThat("401 should be suppressed even on error", inboundMsg, nullValue());
    MatcherAssert.assertThat("Exception should have been propagated", caughtException.get(), notNullValue());
    MatcherAssert.assertThat("Exception message should match", caughtException.get().getMessage(),
                             equalTo("Failed to generate auth header"));

    // Exactly one call shows that the handler did not try again after the engine threw.
    verify(mockAuthEngine, times(1)).getNextHeader(WWW_AUTH_CHALLENGE);
  }

  @Test
  @Description("Verifies that empty body requests are replayed correctly")
  void emptyBodyRequestIsReplayedCorrectly() throws Exception {
    // A single-round flow. With no Expect, the 401 check and the post-header check use the two
    // unfinished answers from setUp.
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);

    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    channel.readOutbound();
    channel.readOutbound();

    HttpResponse unauthorizedResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);

    channel.writeInbound(unauthorizedResponse);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // The replay is read straight after the drained original, so this is the first message the 401
    // produced.
    Object retriedReq = channel.readOutbound();
    MatcherAssert.assertThat("Retried request should be written", retriedReq, notNullValue());
    MatcherAssert.assertThat("Should be HttpRequest", retriedReq, instanceOf(HttpRequest.class));

    // A bodiless request is still expected to be replayed with its closing LastHttpContent, so the
    // server sees a complete message.
    Object lastContent = channel.readOutbound();
    MatcherAssert.assertThat("Should send LastHttpContent", lastContent, instanceOf(LastHttpContent.class));

    // One call means the challenge was read once per 401, not again for the end of the response.
    verify(mockAuthEngine, times(1)).getNextHeader(WWW_AUTH_CHALLENGE);
  }

  @Test
  @Description("Verifies that multiple 401 responses are handled correctly (e.g., NTLM Type1 and Type3)")
  void multiple401ResponsesHandledCorrectly() throws Exception {
    // Each 401 round checks the engine twice: on the 401, and after the next header. The request has
    // no Expect, so it is not checked when sent. Three unfinished answers have both 401s replayed,
    // and the fourth check marks the second replay as the final round.
    when(mockAuthEngine.hasFinished()).thenReturn(false, false, false, true);
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE1).thenReturn(AUTH_HEADER_TYPE3);

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    // A one-chunk body, so every round is expected to put three messages outbound: head, body
    // chunk and end.
    ByteBuf bodyContent = wrappedBuffer(TEST_PAYLOAD.getBytes());

    channel.writeOutbound(request);
    channel.writeOutbound(new DefaultHttpContent(bodyContent));
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Drains the three messages of the original request.
    channel.readOutbound();
    channel.readOutbound();
    channel.readOutbound();

    // First 401 - start NTLM (no challenge yet)
    HttpResponse firstUnauthorized = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    firstUnauthorized.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_REQUIRED);
    // The first 401 carries only the scheme name, so the handler passes "NTLM" to the engine.
    channel.writeInbound(firstUnauthorized);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Handler should replay the request
    Object firstRetry = channel.readOutbound();
    MatcherAssert.assertThat("First retry should be written", firstRetry, notNullValue());
    // Drains the body chunk and the end of the first replay, so the next read returns the second
    // replay's head.
    channel.readOutbound();
    channel.readOutbound();

    // Second 401 - with challenge
    HttpResponse secondUnauthorized = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    secondUnauthorized.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);
    channel.writeInbound(secondUnauthorized);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Handler should replay the request again
    Object secondRetry = channel.readOutbound();
    MatcherAssert.assertThat("Second retry should be written", secondRetry, notNullValue());

    // Default verify means exactly once. Each 401's WWW-Authenticate value was passed to the
    // engine once, in the round it arrived.
    verify(mockAuthEngine).getNextHeader(WWW_AUTH_REQUIRED);
    verify(mockAuthEngine).getNextHeader(WWW_AUTH_CHALLENGE);
  }

  @Test
  @Description("Verifies handler behavior when no auth engine is set on the channel")
  void noAuthEnginePassesThrough401() {
    // No AUTH_ENGINE_ATTR is set on this channel, so the handler has no engine to answer with.
    EmbeddedChannel channelWithoutAuth = new EmbeddedChannel(new ClientExpectContinueHandler(ioExecutor), new AuthClientHandler("test client"));

    try {
      HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
      channelWithoutAuth.writeOutbound(request);
      channelWithoutAuth.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

      FullHttpResponse unauthorizedResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
      unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);

      // Being a FullHttpResponse, this one message completes the 401, so no separate end is
      // written.
      channelWithoutAuth.writeInbound(unauthorizedResponse);

      Object inboundMsg = channelWithoutAuth.readInbound();
      // Without an engine, the 401 is expected to reach the tail rather than be suppressed.
      MatcherAssert.assertThat("401 should be propagated when no auth engine is present", inboundMsg, notNullValue());
      MatcherAssert.assertThat("Should be the 401 response", inboundMsg, instanceOf(FullHttpResponse.class));
      FullHttpResponse received = (FullHttpResponse) inboundMsg;
      MatcherAssert.assertThat("Status should be 401", received.status(), equalTo(UNAUTHORIZED));
      received.release();
    } finally {
      // Closed in finally because tearDown only closes the shared channel.
      channelWithoutAuth.close();
    }
  }

  @Test
  @Description("Verifies that the Expect: 100-continue header is stripped from the initial outbound request when auth is configured, preventing servers from closing the connection after a 401 rejection")
  void expectHeaderIsStrippedFromInitialRequestWhenAuthIsConfigured() {
    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);
    // The engine is unfinished on this first send. That is the state in which the header is
    // expected to be removed.
    request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);

    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    Object outboundReq = channel.readOutbound();
    MatcherAssert.assertThat("Should have written request", outboundReq, notNullValue());
    MatcherAssert.assertThat("Should be HttpRequest", outboundReq, instanceOf(HttpRequest.class));

    HttpRequest sentRequest = (HttpRequest) outboundReq;
    MatcherAssert
        .assertThat("Expect header should have been removed when auth is configured", sentRequest.headers().contains(HttpHeaderNames.EXPECT), Matchers.is(false));
    MatcherAssert
        .assertThat("Authorization header should be preserved", sentRequest.headers().get(HttpHeaderNames.AUTHORIZATION), equalTo(AUTH_HEADER_TYPE1));
  }

  @Test
  @Description("Verifies that Expect: 100-continue is restored on the final replay so ClientExpectContinueHandler handles the body")
  void expectHeaderIsRestoredOnFinalReplay() throws Exception {
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);
    // Following the setUp sequence: the send check and the 401 check report unfinished, and the
    // check after the new header reports finished. That makes this single replay the final round.
    request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);

    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Consume the initial request
    channel.readOutbound();
    channel.readOutbound();

    HttpResponse unauthorizedResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);

    channel.writeInbound(unauthorizedResponse);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    Object retriedRequest = channel.readOutbound();
    MatcherAssert.assertThat("Retried request should be written", retriedRequest, notNullValue());
    MatcherAssert.assertThat("Should be HttpRequest", retriedRequest, instanceOf(HttpRequest.class));

    HttpRequest retried = (HttpRequest) retriedRequest;
    MatcherAssert
        .assertThat("Expect must be restored on final replay for ClientExpectContinueHandler", retried.headers()
            .contains(HttpHeaderNames.EXPECT), Matchers.is(true));
    MatcherAssert.assertThat("Authorization header should be updated", retried.headers().get(HttpHeaderNames.AUTHORIZATION), is(AUTH_HEADER_TYPE3));
  }

  @Test
  @Description("Verifies that EXPECT_100_CONTINUE_CTX is cleared when auth is configured, preventing the ClientExpectContinueHandler from interfering with auth replays")
  void expect100ContinueContextIsClearedWhenAuthIsConfigured() {
    // Seeds a context with null arguments only to see whether it is removed. The test never uses
    // the context's contents.
    channel.attr(ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX)
        .set(new ClientExpectContinueHandler.Expect100ContinueContext(null, null));

    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);

    // Writing an Expect request with an engine present is expected to clear the attribute, so
    // ClientExpectContinueHandler does not act on a stale context during auth replays.
    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    MatcherAssert
        .assertThat("EXPECT_100_CONTINUE_CTX should be cleared when auth is configured", channel
            .attr(ClientExpectContinueHandler.EXPECT_100_CONTINUE_CTX).get(), nullValue());
  }

  @Test
  @Description("Verifies that a full NTLM multi-round flow works correctly when Expect: 100-continue is present")
  void fullNtlmFlowWithExpectContinueHeader() throws Exception {
    // Five answers for two rounds with Expect: the send check, the first 401, the check after
    // Type1, and the second 401 all report unfinished. Only the check after Type3 reports
    // finished, so the first replay goes out without Expect and the second with it.
    when(mockAuthEngine.hasFinished()).thenReturn(false, false, false, false, true);
    // Each challenge maps to its own answer, so the Authorization value on each replay shows which
    // challenge the handler passed to the engine.
    when(mockAuthEngine.getNextHeader(WWW_AUTH_REQUIRED)).thenReturn(AUTH_HEADER_TYPE1);
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    // Initial request with Expect: 100-continue, HTTP 1.1, and body
    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);
    ByteBuf bodyContent = wrappedBuffer(TEST_PAYLOAD.getBytes());

    channel.writeOutbound(request);
    channel.writeOutbound(new DefaultHttpContent(bodyContent));
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Upstream handler (simulating HTTP client codec) receives the stripped request
    Object initialReq = channel.readOutbound();
    // The unfinished engine makes the handler remove Expect before ClientExpectContinueHandler
    // sees the request. So the first send writes the body right away instead of holding it.
    MatcherAssert.assertThat(((HttpRequest) initialReq).headers().contains(HttpHeaderNames.EXPECT), Matchers.is(false));
    channel.readOutbound();
    channel.readOutbound();

    // First 401 - NTLM initiation
    HttpResponse firstChallenge = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    // The opening 401 names only the scheme, as a server does before any NTLM exchange.
    firstChallenge.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_REQUIRED);
    channel.writeInbound(firstChallenge);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // First retry with Type1
    Object firstRetry = channel.readOutbound();
    MatcherAssert.assertThat(firstRetry, notNullValue());
    HttpRequest firstRetryReq = (HttpRequest) firstRetry;
    MatcherAssert.assertThat(firstRetryReq.headers().get(HttpHeaderNames.AUTHORIZATION), equalTo(AUTH_HEADER_TYPE1));
    // Still not the final round at this point, because the post-header check is the third answer,
    // which is false. So Expect stays off.
    MatcherAssert.assertThat(firstRetryReq.headers().contains(HttpHeaderNames.EXPECT), Matchers.is(false));
    // Drain the retry body chunks
    channel.readOutbound();
    channel.readOutbound();

    // Second 401 - with challenge
    HttpResponse secondChallenge = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    secondChallenge.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);
    channel.writeInbound(secondChallenge);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Second retry with Type3 AND Expect header restored for ClientExpectContinueHandler
    Object secondRetry = channel.readOutbound();
    MatcherAssert.assertThat(secondRetry, notNullValue());
    HttpRequest secondRetryReq = (HttpRequest) secondRetry;
    // The Type3 value replaces the Type1 value sent on the previous replay.
    MatcherAssert.assertThat(secondRetryReq.headers().get(HttpHeaderNames.AUTHORIZATION), is(AUTH_HEADER_TYPE3));
    MatcherAssert.assertThat("Expect must be restored on final replay for ClientExpectContinueHandler", secondRetryReq.headers()
        .contains(HttpHeaderNames.EXPECT), Matchers.is(true));

    // Final successful response
    FullHttpResponse okResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, OK);
    // The success response after the final round is expected to go through untouched.
    channel.writeInbound(okResponse);

    Object inboundMsg = channel.readInbound();
    MatcherAssert.assertThat("200 OK should be propagated", inboundMsg, notNullValue());
    MatcherAssert.assertThat(((FullHttpResponse) inboundMsg).status(), equalTo(OK));
    ((FullHttpResponse) inboundMsg).release();

    // The two 401 heads and their ends were suppressed. An empty queue after the 200 shows none of
    // them reached the tail late.
    MatcherAssert.assertThat("No suppressed messages should leak", channel.readInbound(), nullValue());
  }

  @Test
  @Description("Verifies that preemptive NTLM (Type1 sent on first request) still suppresses Expect and defers body, because 401 roundtrips are still expected")
  void preemptiveNtlmWithExpectStillSuppressesExpectAndDefersBody() throws Exception {
    // A separate engine and channel keep this stubbing independent of the shared mock.
    AuthenticationEngine preemptiveNtlmEngine = mock(AuthenticationEngine.class);
    when(preemptiveNtlmEngine.getType()).thenReturn(NTLM);
    when(preemptiveNtlmEngine.requiresConnectionAffinity()).thenReturn(true);
    // Only one 401 round is expected. With Expect, the send check and the 401 check report
    // unfinished, and the check after Type3 reports finished, so the single replay is the final
    // round.
    when(preemptiveNtlmEngine.hasFinished()).thenReturn(false, false, true);
    when(preemptiveNtlmEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    EmbeddedChannel preemptiveChannel =
        new EmbeddedChannel(new ClientExpectContinueHandler(ioExecutor), new AuthClientHandler("test client"));
    preemptiveChannel.attr(AUTH_ENGINE_ATTR).set(preemptiveNtlmEngine);

    try {
      HttpRequest request = new DefaultHttpRequest(HTTP_1_1, POST, TEST_URI);
      request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);
      // A Type1 value on the first request does not finish the engine. The handler is expected to
      // treat the first send as unfinished and remove Expect anyway.
      request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);
      ByteBuf body = wrappedBuffer(TEST_PAYLOAD.getBytes());

      preemptiveChannel.writeOutbound(request);
      preemptiveChannel.writeOutbound(new DefaultHttpContent(body));
      preemptiveChannel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

      Object initialReq = preemptiveChannel.readOutbound();
      MatcherAssert
          .assertThat("Expect must be stripped because auth negotiation is still in progress", ((HttpRequest) initialReq)
              .headers().contains(HttpHeaderNames.EXPECT), is(false));
      preemptiveChannel.readOutbound();
      preemptiveChannel.readOutbound();

      HttpResponse challenge = new DefaultHttpResponse(HTTP_1_1, UNAUTHORIZED);
      challenge.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);
      preemptiveChannel.writeInbound(challenge);
      preemptiveChannel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

      // The earlier three reads drained the original head, body and end, so this read returns the
      // replay head.
      Object retryReq = preemptiveChannel.readOutbound();
      MatcherAssert.assertThat("Retry should have Type3 auth", retryReq, notNullValue());
      MatcherAssert
          .assertThat(((HttpRequest) retryReq).headers().get(HttpHeaderNames.AUTHORIZATION), equalTo(AUTH_HEADER_TYPE3));
      MatcherAssert
          .assertThat("Expect must be restored on final replay", ((HttpRequest) retryReq).headers().contains(HttpHeaderNames.EXPECT),
                      is(true));

      FullHttpResponse okResponse = new DefaultFullHttpResponse(HTTP_1_1, OK);
      // After the final round, a 200 is expected to pass through, just as in the non-preemptive
      // flow.
      preemptiveChannel.writeInbound(okResponse);

      Object inbound = preemptiveChannel.readInbound();
      MatcherAssert.assertThat("200 OK should be propagated", inbound, notNullValue());
      MatcherAssert.assertThat(((FullHttpResponse) inbound).status(), equalTo(OK));
      ((FullHttpResponse) inbound).release();
    } finally {
      preemptiveChannel.close();
    }
  }

  @Test
  @Description("Verifies that Expect header is preserved when auth has already completed (e.g. Basic preemptive, where credentials are sent on the first request and no 401 roundtrip is needed)")
  void expectHeaderIsPreservedWhenAuthHasAlreadyFinished() {
    AuthenticationEngine finishedEngine = mock(AuthenticationEngine.class);
    // requiresConnectionAffinity is not stubbed here, so Mockito returns false for it. This engine
    // reports finished on every check.
    when(finishedEngine.getType()).thenReturn(BASIC);
    when(finishedEngine.hasFinished()).thenReturn(true);

    EmbeddedChannel finishedChannel =
        new EmbeddedChannel(new ClientExpectContinueHandler(ioExecutor), new AuthClientHandler("test client"));
    finishedChannel.attr(AUTH_ENGINE_ATTR).set(finishedEngine);

    try {
      HttpRequest request = new DefaultHttpRequest(HTTP_1_1, POST, TEST_URI);
      request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);
      // A ready-made Basic value. Its content plays no part in the test.
      request.headers().set(HttpHeaderNames.AUTHORIZATION, "Basic dXNlcjpwYXNz");
      ByteBuf body = wrappedBuffer("preemptive-body".getBytes());

      // With the engine finished before the first send, no 401 round is expected, so Expect has to
      // reach ClientExpectContinueHandler intact.
      finishedChannel.writeOutbound(request);
      finishedChannel.writeOutbound(new DefaultHttpContent(body));
      finishedChannel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

      Object outReq = finishedChannel.readOutbound();
      MatcherAssert.assertThat("Expect header must be preserved when auth is already complete", ((HttpRequest) outReq).headers()
          .contains(HttpHeaderNames.EXPECT), Matchers.is(true));

      Object outBody = finishedChannel.readOutbound();
      MatcherAssert.assertThat("Body should be sent normally", outBody, instanceOf(HttpContent.class));
      // "preemptive-body" is 15 characters, so 15 readable bytes shows that the chunk went through
      // whole and was not held back or emptied.
      MatcherAssert.assertThat("Body content should not be empty", ((HttpContent) outBody).content().readableBytes(),
                               is("preemptive-body".length()));

      Object outLast = finishedChannel.readOutbound();
      MatcherAssert.assertThat("LastHttpContent should follow", outLast, instanceOf(LastHttpContent.class));
    } finally {
      finishedChannel.close();
    }
  }

  @Test
  @Description("Verifies that Expect header is NOT stripped when no auth engine is configured")
  void expectHeaderIsPreservedWhenNoAuthIsConfigured() {
    EmbeddedChannel channelWithoutAuth =
        new EmbeddedChannel(new ClientExpectContinueHandler(ioExecutor), new AuthClientHandler("test client"));

    try {
      HttpRequest request = new DefaultHttpRequest(HTTP_1_1, POST, TEST_URI);
      request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);

      // Only the head is written. The test checks just the header on the first outbound message.
      channelWithoutAuth.writeOutbound(request);

      Object outboundReq = channelWithoutAuth.readOutbound();
      MatcherAssert.assertThat(outboundReq, notNullValue());
      MatcherAssert.assertThat("Expect header should be preserved when no auth is configured", ((HttpRequest) outboundReq)
          .headers().contains(HttpHeaderNames.EXPECT), Matchers.is(true));
    } finally {
      channelWithoutAuth.close();
    }
  }

  @Test
  @Issue("W-21762949")
  @Description("Verifies that retried requests do NOT include WWW-Authenticate header (which is a server response header)")
  void retriedRequestDoesNotIncludeWwwAuthenticateHeader() throws Exception {
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    // Initial request with Authorization header already set
    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, TEST_URI);
    request.headers().set(HttpHeaderNames.AUTHORIZATION, AUTH_HEADER_TYPE1);
    // Extra headers that are not auth-related. They check that a replay copies every request
    // header except the ones the handler rewrites.
    request.headers().set("Content-Type", "application/json");
    request.headers().set("Custom-Header", "custom-value");

    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Consume the initial request
    channel.readOutbound();
    channel.readOutbound();

    // Server responds 401 with WWW-Authenticate header
    HttpResponse unauthorizedResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
    unauthorizedResponse.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);

    // The response carries WWW-Authenticate. Its value must feed the engine and must not leak into
    // the replayed request's headers.
    channel.writeInbound(unauthorizedResponse);
    channel.writeInbound(LastHttpContent.EMPTY_LAST_CONTENT);

    // Get the retried request
    Object retriedRequest = channel.readOutbound();
    MatcherAssert.assertThat("Retried request should be written", retriedRequest, notNullValue());
    MatcherAssert.assertThat("Should be HttpRequest", retriedRequest, instanceOf(HttpRequest.class));

    HttpRequest retried = (HttpRequest) retriedRequest;

    // WWW-Authenticate is a response header, not a request header.
    MatcherAssert.assertThat("Retried request must NOT contain WWW-Authenticate header (it's a server response header)",
                             retried.headers().contains(HttpHeaderNames.WWW_AUTHENTICATE), is(false));

    // Verify that the original headers are preserved
    MatcherAssert.assertThat("Authorization header should be updated", retried.headers().get(HttpHeaderNames.AUTHORIZATION),
                             is(AUTH_HEADER_TYPE3));
    // Content-Type and the custom header are expected to come back unchanged on the replay.
    MatcherAssert.assertThat("Content-Type should be preserved", retried.headers().get("Content-Type"), is("application/json"));
    MatcherAssert.assertThat("Custom headers should be preserved", retried.headers().get("Custom-Header"), is("custom-value"));

    verify(mockAuthEngine, times(1)).getNextHeader(WWW_AUTH_CHALLENGE);
  }

  @Test
  @Description("Verifies that the challenge of the engine's scheme is answered when the server offers another scheme first")
  void challengeOfTheEngineSchemeIsChosenAfterAnotherScheme() throws Exception {
    FullHttpResponse unauthorized = new DefaultFullHttpResponse(HTTP_1_1, UNAUTHORIZED);
    // Two separate header values, with Basic first. Type3 is stubbed only for the exact NTLM
    // challenge string, so the assertion holds only if the handler skips the Basic value and
    // passes the NTLM one to the engine.
    unauthorized.headers().add(HttpHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"R\"");
    unauthorized.headers().add(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);
    assertChallengeOfTheEngineSchemeIsAnswered(unauthorized);
  }

  @Test
  @Description("Verifies that the challenge of the engine's scheme is taken out of a value that lists several challenges")
  void challengeOfTheEngineSchemeIsTakenFromAListOfChallenges() throws Exception {
    FullHttpResponse unauthorized = new DefaultFullHttpResponse(HTTP_1_1, UNAUTHORIZED);
    // One value listing three challenges. The Basic realm has a comma inside quotes, and Digest
    // has its own parameters. Splitting on every comma would cut "R, S" apart, so the assertion
    // holds only if exactly "NTLM ServerChallenge" is taken out, respecting the quotes.
    unauthorized.headers().set(HttpHeaderNames.WWW_AUTHENTICATE,
                               "Basic realm=\"R, S\", " + WWW_AUTH_CHALLENGE + ", Digest realm=\"R\", nonce=\"N\"");
    assertChallengeOfTheEngineSchemeIsAnswered(unauthorized);
  }

  /**
   * Sends a bodiless request, drains it and delivers the given full 401. It then reads the replay
   * head and requires the Type3 value, which the engine returns only when the handler passed
   * exactly the NTLM challenge.
   */
  private void assertChallengeOfTheEngineSchemeIsAnswered(FullHttpResponse unauthorized) throws Exception {
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    // No Expect here, so the setUp sequence gives the two unfinished answers to the 401 check and
    // the post-header check.
    channel.writeOutbound(new DefaultHttpRequest(HTTP_1_1, POST, TEST_URI));
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);
    channel.readOutbound();
    channel.readOutbound();
    channel.writeInbound(unauthorized);

    // readOutbound is generic, so the head is cast to HttpRequest by assignment. A different
    // message type would fail here with a ClassCastException.
    HttpRequest retried = channel.readOutbound();
    MatcherAssert.assertThat(retried.headers().get(HttpHeaderNames.AUTHORIZATION), is(AUTH_HEADER_TYPE3));
  }

  @Test
  @Description("Verifies that a body withheld for Expect: 100-continue is framed on each round: no chunked body beside Content-Length: 0 first, and an end after 100 Continue last")
  void withheldBodyIsFramedOnEveryRound() throws Exception {
    when(mockAuthEngine.getNextHeader(WWW_AUTH_CHALLENGE)).thenReturn(AUTH_HEADER_TYPE3);

    HttpRequest request = new DefaultHttpRequest(HTTP_1_1, POST, TEST_URI);
    // Expect together with chunked encoding and an empty body. The handler has to keep the framing
    // consistent when it withholds the body.
    request.headers().set(HttpHeaderNames.EXPECT, HttpHeaderValues.CONTINUE);
    request.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
    channel.writeOutbound(request);
    channel.writeOutbound(LastHttpContent.EMPTY_LAST_CONTENT);
    HttpRequest firstRound = channel.readOutbound();
    // On the first round, Transfer-Encoding is expected to be gone from the head, so a chunked
    // body does not follow a head that declares no body.
    MatcherAssert.assertThat(firstRound.headers().contains(HttpHeaderNames.TRANSFER_ENCODING), is(false));
    // Drains the end of the first round.
    channel.readOutbound();

    FullHttpResponse challenge = new DefaultFullHttpResponse(HTTP_1_1, UNAUTHORIZED);
    challenge.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, WWW_AUTH_CHALLENGE);
    // The setUp sequence makes this replay the final round, so it goes out with Expect, and the
    // body waits for the server's go-ahead.
    channel.writeInbound(challenge);
    // Drops the replay head. Any end of the body is not expected until the 100 Continue below.
    channel.readOutbound();
    // A 100 Continue is the go-ahead that the Expect header on the final round asks for.
    channel.writeInbound(new DefaultFullHttpResponse(HTTP_1_1, HttpResponseStatus.CONTINUE));

    // After the 100 Continue, the next outbound message is expected to be the request's end, which
    // closes the final round's body.
    MatcherAssert.assertThat(channel.readOutbound(), instanceOf(LastHttpContent.class));
  }
}
