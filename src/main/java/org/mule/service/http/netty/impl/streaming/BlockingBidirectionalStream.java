package org.mule.service.http.netty.impl.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pipe from a writer to a reader on another thread: the writer never waits, the reader waits until bytes arrive, the
 * stream is closed or it is cancelled. The bytes waiting for the reader are reported to a {@link ReadPolicy}.
 */
public class BlockingBidirectionalStream {

  private final ReadPolicy readPolicy;
  private final Deque<byte[]> chunks = new ArrayDeque<>();
  private final InputStream inputStream = new PipeInputStream();
  private final CancelableOutputStream outputStream = new PipeOutputStream();

  private byte[] current;
  private int currentPosition;
  /**
   * Bytes written but not yet read. A long, so a slow reader cannot overflow it.
   */
  private long depth;
  private boolean closed;
  private boolean closedByReader;
  private Throwable cancelCause;

  public BlockingBidirectionalStream() {
    this(ReadPolicy.NO_OP);
  }

  public BlockingBidirectionalStream(ReadPolicy readPolicy) {
    this.readPolicy = readPolicy;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public CancelableOutputStream getOutputStream() {
    return outputStream;
  }

  /**
   * Hands a copy of the bytes to the reader. Fails once the reader closed its side or the stream has ended.
   */
  public void write(byte[] bytes, int offset, int length) throws IOException {
    if (length == 0) {
      return;
    }
    // The bytes are copied outside the lock, so the writer may reuse its buffer as soon as write
    // returns.
    byte[] chunk = new byte[length];
    System.arraycopy(bytes, offset, chunk, 0, length);
    synchronized (this) {
      // Tested first, so a write after the reader left reports that rather than a generic end.
      if (closedByReader) {
        throw new IOException("Stream closed by its reader");
      }
      if (closed || cancelCause != null) {
        throw new IOException("Stream already ended");
      }
      chunks.add(chunk);
      depth += length;
      // Called under the lock, so the policy sees depth changes in order and must not block.
      readPolicy.onBuffered(depth);
      notifyAll();
    }
  }

  /**
   * Ends the stream with an error: the reader gets an {@link IOException} with it as cause once it has read what was written.
   */
  public synchronized void cancel(Throwable cause) {
    // Only the first cause is kept; later cancels just wake the reader.
    if (cancelCause == null) {
      cancelCause = cause;
    }
    notifyAll();
  }

  /**
   * Ends the stream: the reader gets the end of the stream once it has read what was written.
   */
  public synchronized void close() {
    closed = true;
    notifyAll();
  }

  private synchronized int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    // Queued chunks are always delivered before a cancel error or the end of the stream is
    // reported. After the reader closes, reads return -1.
    while (current == null) {
      if (closedByReader) {
        return -1;
      }
      current = chunks.poll();
      currentPosition = 0;
      if (current != null) {
        break;
      }
      if (cancelCause != null) {
        // An IOException cause is rethrown as is, and any other cause is wrapped. It is thrown
        // again on every later read.
        throw cancelCause instanceof IOException ioException ? ioException : new IOException(cancelCause);
      }
      if (closed) {
        return -1;
      }
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while waiting for data", e);
      }
    }
    // Example: a 10-byte chunk and a 4-byte read return 4 and leave the position at 4. The next
    // read gets up to 6 bytes.
    int read = Math.min(length, current.length - currentPosition);
    System.arraycopy(current, currentPosition, buffer, offset, read);
    currentPosition += read;
    if (currentPosition == current.length) {
      current = null;
    }
    depth -= read;
    readPolicy.onDrained(depth);
    return read;
  }

  private synchronized int available() {
    // Capped, since available returns an int.
    return (int) Math.min(depth, Integer.MAX_VALUE);
  }

  private synchronized void closeFromReader() {
    closedByReader = true;
    // Unread bytes are dropped and depth is zeroed. Later writes fail, and reads return -1.
    chunks.clear();
    current = null;
    depth = 0;
    notifyAll();
  }

  private class PipeInputStream extends InputStream {

    @Override
    public int read() throws IOException {
      byte[] single = new byte[1];
      int read = BlockingBidirectionalStream.this.read(single, 0, 1);
      // The mask makes byte 0xFF return 255 instead of -1, which would mean end of stream.
      return read == -1 ? -1 : single[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      return BlockingBidirectionalStream.this.read(buffer, offset, length);
    }

    @Override
    public int available() {
      return BlockingBidirectionalStream.this.available();
    }

    @Override
    public void close() {
      closeFromReader();
    }
  }

  private class PipeOutputStream extends CancelableOutputStream {

    @Override
    public void write(int b) throws IOException {
      BlockingBidirectionalStream.this.write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
      BlockingBidirectionalStream.this.write(bytes, offset, length);
    }

    @Override
    public void close() {
      BlockingBidirectionalStream.this.close();
    }

    @Override
    public void cancel(Throwable cause) {
      BlockingBidirectionalStream.this.cancel(cause);
    }
  }
}
