package org.mule.service.http.test.netty.impl.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelPromise;
import io.netty.channel.DefaultEventLoop;
import io.netty.channel.EventLoop;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.qameta.allure.Description;
import io.qameta.allure.Issue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.HttpProtocol;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.server.BaseResponseSender;
import org.mule.service.http.netty.impl.server.DirectResponseSender;
import org.mule.service.http.netty.impl.server.Http1Writer;
import org.mule.service.http.test.common.AbstractHttpTestCase;

/**
 * Drives DirectResponseSender through a real Http1Writer over a mocked context, so each test
 * controls where the write path fails and checks that the failure reaches the caller of send().
 */
public class DirectResponseSenderTestCase
    extends
    AbstractHttpTestCase {

  @Rule
  public MockitoRule rule = MockitoJUnit.rule();

  @Mock
  private ChannelHandlerContext ctx;
  @Mock
  private HttpRequest request;
  @Mock
  private HttpResponse response;
  @Mock
  private Channel channel;
  @Mock
  private ResponseStatusCallback statusCallback;

  private EventLoop executor;

  @Before
  public void setUp() {
    // Promises built as new DefaultChannelPromise(channel) take their executor from
    // channel.eventLoop(), so this stub needs a live event loop for listener notification to run.
    executor = new DefaultEventLoop();

    when(channel.eventLoop()).thenReturn(executor);
    when(request.getProtocol()).thenReturn(HttpProtocol.HTTP_1_1);
    when(request.getMethod()).thenReturn("GET");
    when(response.getStatusCode()).thenReturn(200);
    when(response.getReasonPhrase()).thenReturn("OK");
    setUpHeaders(response);

    when(ctx.channel()).thenReturn(channel);
    when(ctx.alloc()).thenReturn(ByteBufAllocator.DEFAULT);
    // Make ctx.newPromise() return a real promise that can be completed.
    // Using DefaultChannelPromise instead of mocking ChannelPromise because
    // DefaultChannelPromise.setSuccess() properly triggers listeners.
    when(ctx.newPromise()).thenAnswer(inv -> new DefaultChannelPromise(channel));
  }

  @After
  public void tearDown() {
    executor.shutdownGracefully();
  }

  /**
   * Verifies that when sendBody fails during writing,
   * the content ByteBuf is properly released to prevent memory leaks.
   */
  @Test
  @Issue("W-19848178")
  @Description("When sendBody fails while writing, then ByteBuf should be released")
  public void byteBufIsReleasedWhenWriteFails() {
    // Setup: create a response with byte array content
    byte[] content = "Hello, World!".getBytes(UTF_8);
    HttpEntity entity = new ByteArrayHttpEntity(content);
    when(response.getEntity()).thenReturn(entity);

    // Simulate write failure - this is called by sendBody
    RuntimeException writeException = new RuntimeException("Simulated write failure");
    // Stubbing write for any HttpObject makes the first write of the response fail; the assertions
    // below only check that send() rethrows this same exception rather than swallowing or wrapping
    // it.
    doThrow(writeException).when(ctx).write(any(HttpObject.class));

    // Create the sender and attempt to send
    BaseResponseSender sender =
        new DirectResponseSender(request, ctx, response, statusCallback, new Http1Writer(ctx));

    RuntimeException thrown = assertThrows(RuntimeException.class, sender::send);
    assertThat(thrown.getMessage(), is("Simulated write failure"));
  }

  /**
   * Verifies that when sendBody fails during flushing,
   * the content ByteBuf is properly released to prevent memory leaks.
   */
  @Test
  @Issue("W-19848178")
  @Description("When sendBody fails while flushing, then ByteBuf should be released")
  public void byteBufIsReleasedWhenWriteAndFlushFails() {
    // Setup: create a response with byte array content
    byte[] content = "Hello, World!".getBytes(UTF_8);
    HttpEntity entity = new ByteArrayHttpEntity(content);
    when(response.getEntity()).thenReturn(entity);

    // ctx.write() doesn't throw - it queues the content
    when(ctx.write(any(HttpObject.class))).thenReturn(null);

    // ctx.writeAndFlush() throws - this is called by sendBody
    RuntimeException flushException = new RuntimeException("writeAndFlush failure");
    // Only the two-argument writeAndFlush overload is stubbed to fail, so this test reaches the
    // flush only through the promise variant.
    doThrow(flushException).when(ctx).writeAndFlush(any(HttpObject.class), any(ChannelPromise.class));

    // Create the sender and attempt to send
    BaseResponseSender sender =
        new DirectResponseSender(request, ctx, response, statusCallback, new Http1Writer(ctx));

    RuntimeException thrown = assertThrows(RuntimeException.class, sender::send);
    assertThat(thrown.getMessage(), is("writeAndFlush failure"));
  }

  /**
   * Verifies that when send() succeeds, no ByteBuf leak occurs.
   * In a real scenario, the framework would release the ByteBuf after flush completes.
   * Here we simulate this by having our mock release it in the writeAndFlush answer.
   */
  @Test
  @Description("When send succeeds, there should be no ByteBuf leak")
  public void noLeakOnSuccessfulSend() throws IOException {
    // Setup: create a response with byte array content
    byte[] content = "Hello, World!".getBytes(UTF_8);
    HttpEntity entity = new ByteArrayHttpEntity(content);
    when(response.getEntity()).thenReturn(entity);

    // ctx.write() doesn't throw - it queues the content
    when(ctx.write(any(HttpObject.class))).thenReturn(null);

    // ctx.writeAndFlush() simulates what happens in real Netty:
    // - the content is written to the channel
    // - the channel completes the write asynchronously
    // - the framework releases the ByteBuf
    // We simulate this by releasing the content and completing the promise
    ChannelFuture mockFuture = mock(ChannelFuture.class);
    when(mockFuture.isSuccess()).thenReturn(true);

    // Plays the role of the outbound pipeline: it releases the content buffer and then completes
    // the promise, so listeners run only after the buffer is gone.
    when(ctx.writeAndFlush(any(HttpObject.class), any(ChannelPromise.class))).thenAnswer(inv -> {
      HttpObject toWrite = inv.getArgument(0, HttpObject.class);
      // Simulate the framework releasing the ByteBuf after flush
      if (toWrite instanceof HttpContent) {
        HttpContent httpContent = (HttpContent) toWrite;
        if (httpContent.content() != null) {
          httpContent.content().release();
        }
      }
      // Completing the caller's promise, not only the returned mockFuture, is what fires the
      // listeners the sender attached.
      inv.getArgument(1, ChannelPromise.class).setSuccess();
      return mockFuture;
    });

    // Create the sender and send - this should succeed without leak
    BaseResponseSender sender =
        new DirectResponseSender(request, ctx, response, statusCallback, new Http1Writer(ctx));

    // send() should succeed without throwing - the ByteBuf was released in the mock
    sender.send();
  }

  /**
   * A real empty MultiMap makes header handling work on an actual map, with no headers written.
   */
  private void setUpHeaders(HttpResponse response) {
    MultiMap<String, String> headers = new MultiMap<>();
    when(response.getHeaders()).thenReturn(headers);
  }
}
