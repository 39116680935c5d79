package org.mule.service.http.netty.impl.streaming;

import java.io.OutputStream;

/**
 * An {@link OutputStream} whose writer can also end it with an error, which its reader then gets.
 */
public abstract class CancelableOutputStream extends OutputStream {

  /**
   * Ends the stream with {@code cause}: the reader gets it instead of the end of the stream.
   */
  public abstract void cancel(Throwable cause);
}
