/*
 * Tests BlockingBidirectionalStream, whose writer side and getInputStream reader side share one
 * buffer. The tests check three things. A reader blocks until data or close arrives, and a
 * ReadPolicy is told the buffered and drained byte counts. A cancel cause reaches the reader only
 * after the bytes written before it. Once the reader is closed, writes fail and reads see end of
 * stream.
 */
package org.mule.service.http.test.netty.impl.streaming;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.mule.service.http.netty.impl.streaming.BlockingBidirectionalStream;
import org.mule.service.http.netty.impl.streaming.ReadPolicy;
import org.mule.service.http.test.common.AbstractHttpTestCase;

class BlockingBidirectionalStreamTestCase extends AbstractHttpTestCase {

  @Test
  void readerWaitsForTheWriterAndTheDepthIsReported() throws Exception {
    List<String> reports = new ArrayList<>();
    BlockingBidirectionalStream stream = new BlockingBidirectionalStream(new ReadPolicy() {

      @Override
      public void onBuffered(long depth) {
        reports.add("buffered " + depth);
      }

      @Override
      public void onDrained(long depth) {
        reports.add("drained " + depth);
      }
    });
    // The read starts on another thread before anything is written, so it has to wait for the
    // write and the close; IOUtils.toString returns only at end of stream.
    CompletableFuture<String> read = CompletableFuture.supplyAsync(() -> {
      try {
        return IOUtils.toString(stream.getInputStream(), UTF_8);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });

    stream.write("hello".getBytes(UTF_8), 0, 5);
    stream.close();

    assertThat(read.get(5, TimeUnit.SECONDS), is("hello"));
    // Exactly two reports in this order: 5 bytes buffered after the write, then 0 left once the
    // reader took them.
    assertThat(reports, contains("buffered 5", "drained 0"));
  }

  @Test
  void cancelReachesTheReaderAfterWhatWasWritten() throws Exception {
    BlockingBidirectionalStream stream = new BlockingBidirectionalStream();
    IOException cause = new IOException("upstream failed");
    stream.write("ab".getBytes(UTF_8), 0, 2);
    stream.getOutputStream().cancel(cause);

    InputStream input = stream.getInputStream();
    // Both written bytes come back first, 2 into the 8-byte array, before the cancel shows.
    assertThat(input.read(new byte[8]), is(2));
    // The next read throws the very IOException given to cancel, not a wrapper.
    assertThat(assertThrows(IOException.class, input::read), is(sameInstance(cause)));
  }

  @Test
  void writingAfterTheReaderClosedFails() throws Exception {
    BlockingBidirectionalStream stream = new BlockingBidirectionalStream();
    stream.getInputStream().close();

    assertThrows(IOException.class, () -> stream.write(new byte[] {1}, 0, 1));
    // After the reader is closed, reading gives -1, end of stream.
    assertThat(stream.getInputStream().read(), is(-1));
  }
}
