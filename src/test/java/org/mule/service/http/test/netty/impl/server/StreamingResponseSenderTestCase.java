/*
 * Checks how StreamingResponseSender turns a streaming response body into Netty HTTP content
 * objects, and how it handles empty bodies, read failures and slow streams. setUp wires mocks so
 * that writeAndFlush on the context records each object in writtenObjects and completes its
 * promise at once, and so that the channel's event loop is a fresh DefaultEventLoop. Each test
 * assigns entity, builds a sender with an Http1Writer over the same context, calls send, then
 * polls writtenObjects, because writes may land from another thread. The two slow-stream tests
 * pass a mocked ExecutorService so they can watch or refuse the hand-off of work.
 */
package org.mule.service.http.test.netty.impl.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.junit.MockitoJUnit.rule;
import static org.mule.tck.junit4.matcher.Eventually.eventually;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelPromise;
import io.netty.channel.DefaultEventLoop;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.HttpProtocol;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.server.Http1Writer;
import org.mule.service.http.netty.impl.server.StreamingResponseSender;
import org.mule.service.http.test.common.AbstractHttpTestCase;
import org.mule.service.http.test.netty.tck.ExecutorRule;
import org.mule.tck.junit4.matcher.Eventually;
import org.mule.tck.junit4.matcher.FunctionExpressionMatcher;
import org.mule.tck.probe.PollingProber;

public class StreamingResponseSenderTestCase extends AbstractHttpTestCase {

  /**
   * One executor shared by the whole class and passed to most senders as their IO executor.
   */
  @ClassRule
  public static ExecutorRule executorRule = new ExecutorRule();

  @Rule
  public MockitoRule rule = rule();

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

  private HttpEntity entity;

  // Written from the IO executor while the test thread reads it.
  private final List<HttpObject> writtenObjects = new CopyOnWriteArrayList<>();

  /**
   * Recreated for each test and returned as the channel's event loop, so promises built in setUp
   * have a loop to notify their listeners on.
   */
  private DefaultEventLoop executor;

  @Before
  public void setUp() {
    executor = new DefaultEventLoop();
    when(channel.eventLoop()).thenReturn(executor);
    when(request.getProtocol()).thenReturn(HttpProtocol.HTTP_1_1);
    when(request.getMethod()).thenReturn("GET");
    // Answers with the field at call time rather than a fixed value, so each test can assign
    // entity after setUp has run.
    when(response.getEntity()).thenAnswer(inv -> entity);
    when(response.getStatusCode()).thenReturn(200);
    when(response.getReasonPhrase()).thenReturn("OK");
    setUpHeaders(response);
    when(ctx.channel()).thenReturn(channel);
    when(ctx.alloc()).thenReturn(ByteBufAllocator.DEFAULT);
    // A new promise per call, because each write completes its own promise and a Netty promise
    // cannot be completed twice.
    when(ctx.newPromise()).thenAnswer(inv -> new DefaultChannelPromise(channel));
    saveDataWrittenToChannel(ctx);
  }

  @After
  public void tearDown() {
    // Stops the per-test event loop thread so loops do not pile up across tests.
    executor.shutdownGracefully();
  }

  @Test
  public void createSenderWithNonStreamingEntityFails() {
    entity = mock(HttpEntity.class);
    when(entity.isStreaming()).thenReturn(false);
    // Expects the constructor itself to reject an entity whose isStreaming is false, before send
    // is ever called.
    IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class,
                                                   () -> new StreamingResponseSender(request, ctx, response, statusCallback,
                                                                                     executorRule.getExecutor(),
                                                                                     new Http1Writer(ctx)));
    assertThat(thrown.getMessage(), is("Response entity must be streaming to use a StreamingResponseSender"));
  }

  @Test
  public void sendInSeveralPartsWithoutContentLength() throws IOException {
    int bufferSize = 8192;
    int extraChunkSize = 10;
    // 2 * 8192 + 10 = 16394 bytes with no declared length, so the test expects chunks of 8192,
    // 8192 and 10, then the empty last content, for four objects in total.
    entity = new InputStreamHttpEntity(new ByteArrayInputStream(RandomStringUtils.secure()
        .nextAlphanumeric(2 * bufferSize + extraChunkSize).getBytes()));
    new StreamingResponseSender(request, ctx, response, statusCallback, executorRule.getExecutor(), new Http1Writer(ctx)).send();
    PollingProber.probe(() -> {
      assertThat(writtenObjects.size(), is(4));
      assertThat(((DefaultHttpContent) writtenObjects.get(0)).content().readableBytes(), is(bufferSize));
      assertThat(((DefaultHttpContent) writtenObjects.get(1)).content().readableBytes(), is(bufferSize));
      assertThat(((DefaultHttpContent) writtenObjects.get(2)).content().readableBytes(), is(extraChunkSize));
      assertThat(writtenObjects.get(3), is(LastHttpContent.EMPTY_LAST_CONTENT));
      return true;
    });
  }

  @Test
  public void sendStreamWithContentLengthShorterThanDefault() throws IOException {
    // Declared length 4096 is below the 8192 chunk size, so the probe is satisfied once exactly
    // one object holding all 4096 bytes has been written.
    int contentLength = 4096;
    entity = new InputStreamHttpEntity(new ByteArrayInputStream(RandomStringUtils.secure().nextAlphanumeric(contentLength)
        .getBytes()), contentLength);
    new StreamingResponseSender(request, ctx, response, statusCallback, executorRule.getExecutor(), new Http1Writer(ctx)).send();
    PollingProber.probe(() -> {
      assertThat(writtenObjects.size(), is(1));
      assertThat(((DefaultHttpContent) writtenObjects.get(0)).content().readableBytes(), is(contentLength));
      return true;
    });
  }

  @Test
  public void sendStreamWithContentLengthLongerThanDefault() throws IOException {
    int bufferSize = 8192;
    int extraLength = 20;
    // 8192 + 20 = 8212 bytes, which the test expects as one full 8192 chunk followed by a 20-byte
    // chunk.
    int contentLength = bufferSize + extraLength;
    entity = new InputStreamHttpEntity(new ByteArrayInputStream(RandomStringUtils.secure().nextAlphanumeric(contentLength)
        .getBytes()), contentLength);
    new StreamingResponseSender(request, ctx, response, statusCallback, executorRule.getExecutor(), new Http1Writer(ctx)).send();
    PollingProber.probe(() -> {
      assertThat(writtenObjects.size(), is(2));
      assertThat(((DefaultHttpContent) writtenObjects.get(0)).content().readableBytes(), is(bufferSize));
      assertThat(((DefaultHttpContent) writtenObjects.get(1)).content().readableBytes(), is(extraLength));
      return true;
    });
  }

  @Test
  public void sendStreamWithContentLengthOutOfIntRange() throws IOException {
    // A declared length above 2 GB reads in chunks of the default size like any length above it.
    entity = new InputStreamHttpEntity(new ByteArrayInputStream(new byte[10]), 3_000_000_000L);
    // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), but the stream really holds 10
    // bytes, so the first chunk must carry exactly those 10.
    new StreamingResponseSender(request, ctx, response, statusCallback, executorRule.getExecutor(), new Http1Writer(ctx)).send();
    PollingProber.probe(() -> {
      assertThat(((DefaultHttpContent) writtenObjects.get(0)).content().readableBytes(), is(10));
      return true;
    });
  }

  @Test
  public void sendEmptyStreamingEntity() throws IOException {
    // A zero-length body is expected to produce no data chunk, only the terminating empty last
    // content.
    entity = new InputStreamHttpEntity(new ByteArrayInputStream(new byte[0]), 0);
    new StreamingResponseSender(request, ctx, response, statusCallback, executorRule.getExecutor(), new Http1Writer(ctx)).send();
    PollingProber.probe(() -> {
      assertThat(writtenObjects.size(), is(1));
      assertThat(writtenObjects.get(0), is(LastHttpContent.EMPTY_LAST_CONTENT));
      return true;
    });
  }

  @Test
  public void sendStreamThatFailsToReadWithClosedState() throws IOException {
    // A read failure reported as "Buffer is closed" is expected to end the response quietly with
    // the empty last content rather than surface an error.
    entity = new InputStreamHttpEntity(streamFailingWith(new IllegalStateException("Buffer is closed")));
    new StreamingResponseSender(request, ctx, response, statusCallback, executorRule.getExecutor(), new Http1Writer(ctx)).send();
    PollingProber.probe(() -> {
      assertThat(writtenObjects.size(), is(1));
      assertThat(writtenObjects.get(0), is(LastHttpContent.EMPTY_LAST_CONTENT));
      return true;
    });
  }

  @Test
  public void sendStreamThatFailsToReadWithOtherException() {
    RuntimeException expected = new IllegalStateException("Some unexpected error");
    entity = new InputStreamHttpEntity(streamFailingWith(expected));
    StreamingResponseSender sender =
        new StreamingResponseSender(request, ctx, response, statusCallback, executorRule.getExecutor(), new Http1Writer(ctx));
    // The failure must come out of send on the calling thread with its message intact, which shows
    // the first read happens synchronously inside send.
    RuntimeException thrown = assertThrows(RuntimeException.class, sender::send);
    assertThat(thrown.getMessage(), is(expected.getMessage()));
  }

  @Test
  public void whenSendingSlowStream_itIsEventuallyScheduledToIoExecutor() throws IOException {
    final AtomicBoolean executeWasCalled = new AtomicBoolean(false);
    final String testPayload = "Test payload";
    entity = new InputStreamHttpEntity(new SlowStringStream(testPayload));

    final ExecutorService ioExecutor = mock(ExecutorService.class);
    // Forwards the task to the real shared executor so the work still runs, and records that a
    // hand-off was requested.
    doAnswer(invocation -> {
      executorRule.getExecutor().execute(invocation.getArgument(0));
      executeWasCalled.set(true);
      return null;
    }).when(ioExecutor).execute(any(Runnable.class));

    final StreamingResponseSender sender =
        new StreamingResponseSender(request, ctx, response, statusCallback, ioExecutor,
                                    new Http1Writer(ctx));
    sender.send();

    // Then expect the execution of the payload to be eventually scheduled on another thread
    assertThat(executeWasCalled, eventuallyBecomes(true));

    // And eventually expect the full payload to be written to socket
    assertThat(writtenObjects, eventuallyHasSize(testPayload.length()));
    // And expect the payload not to contain errors
    String fullContent = new String(concatContents(writtenObjects));
    assertThat(fullContent, is(testPayload));
  }

  @Test
  public void whenSendingSlowStreamButTheSchedulerIsBusy_thenAllThePayloadIsWrittenWithoutScheduling() throws IOException {
    final String testPayload = "Test payload";
    entity = new InputStreamHttpEntity(new SlowStringStream(testPayload));

    final ExecutorService ioExecutor = mock(ExecutorService.class);
    // Each execute call throws RejectedExecutionException, so no work can be scheduled on this
    // executor.
    doThrow(RejectedExecutionException.class).when(ioExecutor).execute(any(Runnable.class));

    final StreamingResponseSender sender =
        new StreamingResponseSender(request, ctx, response, statusCallback, ioExecutor,
                                    new Http1Writer(ctx));
    sender.send();

    // Then expect the full payload to be eventually written to socket
    assertThat(writtenObjects, eventuallyHasSize(testPayload.length()));
    // And expect the payload not to contain errors
    String fullContent = new String(concatContents(writtenObjects));
    assertThat(fullContent, is(testPayload));
  }

  /**
   * Joins the bytes of every HttpContent in write order; the empty last content is also an
   * HttpContent but adds no bytes. ByteBufUtil.getBytes copies the readable bytes without moving
   * the reader index.
   */
  private byte[] concatContents(List<HttpObject> writtenObjects) throws IOException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (HttpObject writtenObject : writtenObjects) {
      if (writtenObject instanceof HttpContent) {
        final HttpContent content = (HttpContent) writtenObject;
        final byte[] bytes = ByteBufUtil.getBytes(content.content());
        baos.write(bytes);
      }
    }
    return baos.toByteArray();
  }

  /**
   * Wraps the boolean check in Eventually so the assertion polls until the flag flips instead of
   * checking once.
   */
  private static Eventually<AtomicBoolean> eventuallyBecomes(boolean value) {
    return eventually(FunctionExpressionMatcher
        .expressionMatches(AtomicBoolean::get, is(value)));
  }

  private static Eventually<Collection<?>> eventuallyHasSize(int expectedSize) {
    // Uses at least, not exactly, the expected size, because the terminating last content can be
    // written in addition to one object per payload byte.
    return eventually(FunctionExpressionMatcher.expressionMatches(Collection::size, greaterThanOrEqualTo(expectedSize)));
  }

  /**
   * Slow InputStream that provides the characters of the provided string with some small delay.
   */
  private static class SlowStringStream extends InputStream {

    private final byte[] bytes;

    /**
     * Index of the next byte to hand out; once it reaches the array length, reads report end of
     * stream.
     */
    private int pos = 0;

    SlowStringStream(String string) {
      this.bytes = string.getBytes();
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      int res = read(b);
      if (-1 == res) {
        return -1;
      }
      // Masks to 0..255 as the InputStream contract requires; without it a byte such as 0xFF would
      // come back as -1 and look like end of stream.
      return 0xFF & b[0];
    }

    @Override
    public int read(byte[] buf) throws IOException {
      try {
        // Each call sleeps 70 ms, so the 12-byte payload takes roughly 840 ms to read, long enough
        // for the sender to treat the stream as slow.
        Thread.sleep(70);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      if (pos >= bytes.length) {
        return -1;
      }
      // Hands out a single byte per call whatever the buffer size, so each read yields one byte.
      buf[0] = bytes[pos++];
      return 1;
    }
  }

  private void setUpHeaders(HttpResponse response) {
    // An empty header map, with the same instance returned on every call, so the writer sees no
    // extra headers.
    MultiMap<String, String> headers = new MultiMap<>();
    when(response.getHeaders()).thenReturn(headers);
  }

  private void saveDataWrittenToChannel(ChannelHandlerContext context) {
    // Matches writeAndFlush calls taking an HttpObject and a ChannelPromise; calls of any other
    // shape are not recorded.
    when(context.writeAndFlush(any(HttpObject.class), any(ChannelPromise.class))).thenAnswer(invocation -> {
      HttpObject toWrite = invocation.getArgument(0, HttpObject.class);
      writtenObjects.add(toWrite);
      ChannelPromise promise = invocation.getArgument(1, ChannelPromise.class);
      // Marks the write as succeeded so anything the sender chained on the promise proceeds; get
      // returns at once because the promise is already done.
      promise.setSuccess().get();
      return null;
    });
  }

  private InputStream streamFailingWith(RuntimeException exception) {
    return new InputStream() {

      @Override
      public int read() {
        // Only the single-byte read is overridden; InputStream's array reads call it for the first
        // byte, so any read attempt throws the given exception unchanged.
        throw exception;
      }

    };
  }
}
