/*
 * Gives a body that stalls on purpose: reads hand out 'x' bytes from a countdown that starts at
 * FILL_SIZE, and once it reaches zero the next read waits on the latch, so the test decides when
 * the stream ends.
 */
package org.mule.service.http.test.common.client.sse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

import org.mule.runtime.api.util.concurrent.Latch;

/**
 * A body that gives {@value #FILL_SIZE} bytes, then blocks until its latch is released, and then ends.
 */
public class FillAndWaitStream extends InputStream {

  private static final int FILL_SIZE = 8192;

  private final Latch latch;
  private int left = FILL_SIZE;

  public FillAndWaitStream(Latch latch) {
    this.latch = latch;
  }

  @Override
  public int read() throws IOException {
    // The single-byte read goes through the bulk read so both share the countdown and the latch
    // wait; the 0xFF mask keeps the byte in 0..255 so it is never read as -1.
    byte[] one = new byte[1];
    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (left > 0) {
      // E.g. with 8192 left and len 5000, one read fills 5000 and leaves 3192; the next fills 3192
      // and leaves 0.
      int filled = Math.min(len, left);
      Arrays.fill(b, off, off + filled, (byte) 'x');
      left -= filled;
      return filled;
    }
    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting for the latch");
    }
    return -1;
  }
}
