/*
 * Drives the conditional request aggregator through an embedded Netty channel and checks which
 * inbound message sequences it merges. A request head followed directly by its last content, empty
 * or not, comes out as one FullHttpRequest with the same method, version, URI and body bytes. An
 * already full request, a request whose decoding failed, and a head followed by a separate chunk
 * before the last content all pass through as the very same objects, in their original order.
 */
package org.mule.service.http.test.netty.impl.server;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.Issue;
import org.mule.service.http.netty.impl.server.ConditionalRequestAggregator;
import org.mule.service.http.test.common.AbstractHttpTestCase;

@Issue("W-19285006")
class ConditionalRequestAggregatorTestCase extends AbstractHttpTestCase {

  /**
   * Each test gets a fresh channel because JUnit Jupiter creates a new instance per test method,
   * so no queued messages carry over between tests.
   */
  private final EmbeddedChannel channelWithAggregator = new EmbeddedChannel(new ConditionalRequestAggregator());

  @Test
  void aggregateWithEmptyContent() {
    DefaultHttpRequest headerPart = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "https://localhost:80/");
    // writeInbound pushes both parts through the pipeline in order; whatever reaches its end is
    // queued for readInbound.
    channelWithAggregator.writeInbound(headerPart, LastHttpContent.EMPTY_LAST_CONTENT);
    channelWithAggregator.flush();

    // Assigning to FullHttpRequest works only if the two parts were merged into one message.
    FullHttpRequest fullRequest = channelWithAggregator.readInbound();

    MatcherAssert.assertThat(fullRequest.method(), Matchers.is(HttpMethod.GET));
    MatcherAssert.assertThat(fullRequest.protocolVersion(), Matchers.is(HttpVersion.HTTP_1_1));
    MatcherAssert.assertThat(fullRequest.uri(), Matchers.is("https://localhost:80/"));
    // EMPTY_LAST_CONTENT carries no bytes, so the merged body is a zero-length array.
    MatcherAssert.assertThat(ByteBufUtil.getBytes(fullRequest.content()), Matchers.is(new byte[0]));
  }

  @Test
  void aggregateWithNonEmptyContent() {
    DefaultHttpRequest headerPart = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "https://localhost:80/");
    byte[] contentBytes = "Hello, World!".getBytes();
    DefaultLastHttpContent lastContent = new DefaultLastHttpContent(Unpooled.wrappedBuffer(contentBytes));
    channelWithAggregator.writeInbound(headerPart, lastContent);
    channelWithAggregator.flush();

    FullHttpRequest fullRequest = channelWithAggregator.readInbound();

    MatcherAssert.assertThat(fullRequest.method(), Matchers.is(HttpMethod.GET));
    MatcherAssert.assertThat(fullRequest.protocolVersion(), Matchers.is(HttpVersion.HTTP_1_1));
    MatcherAssert.assertThat(fullRequest.uri(), Matchers.is("https://localhost:80/"));
    // The 13 bytes of the last content become the whole body of the merged request.
    MatcherAssert.assertThat(ByteBufUtil.getBytes(fullRequest.content()), Matchers.is(contentBytes));
  }

  @Test
  void inboundFullRequestRemainsUntouched() {
    DefaultFullHttpRequest original = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "https://localhost:80/");
    channelWithAggregator.writeInbound(original);
    channelWithAggregator.flush();

    FullHttpRequest fullRequest = channelWithAggregator.readInbound();

    // sameInstance shows the request was forwarded as is, not rebuilt.
    MatcherAssert.assertThat(fullRequest, Matchers.sameInstance(original));
  }

  @Test
  void failureRequestRemainsUntouched() {
    DefaultHttpRequest original = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "https://localhost:80/");
    // A failed decoder result marks this head as one the aggregator must pass on, even though no
    // last content follows it.
    original.setDecoderResult(DecoderResult.failure(new RuntimeException("Expected!")));
    channelWithAggregator.writeInbound(original);
    channelWithAggregator.flush();

    Object afterTheAggregator = channelWithAggregator.readInbound();

    MatcherAssert.assertThat(afterTheAggregator, Matchers.sameInstance(original));
  }

  @Test
  void threePartsRequestIsNotAConcernOfTheAggregator() {
    DefaultHttpRequest headerPart = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "https://localhost:80/");
    DefaultHttpContent actualContent = new DefaultHttpContent(Unpooled.wrappedBuffer("Hello, World!".getBytes()));
    // With a middle chunk the head is not followed directly by the last content, so no merge is
    // expected.
    channelWithAggregator.writeInbound(headerPart, actualContent, LastHttpContent.EMPTY_LAST_CONTENT);
    channelWithAggregator.flush();

    // Three separate reads return the three parts; any merge would leave fewer messages and break
    // the identity checks below.
    Object first = channelWithAggregator.readInbound(),
        second = channelWithAggregator.readInbound(),
        third = channelWithAggregator.readInbound();

    MatcherAssert.assertThat(first, Matchers.sameInstance(headerPart));
    MatcherAssert.assertThat(second, Matchers.sameInstance(actualContent));
    MatcherAssert.assertThat(third, Matchers.sameInstance(LastHttpContent.EMPTY_LAST_CONTENT));
  }
}
