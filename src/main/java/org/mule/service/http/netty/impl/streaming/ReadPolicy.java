package org.mule.service.http.netty.impl.streaming;

/**
 * Told how many bytes of a streamed body are waiting for their reader, so that it can slow down or resume the source.
 */
public interface ReadPolicy {

  /**
   * A policy that does nothing.
   */
  ReadPolicy NO_OP = new ReadPolicy() {};

  /**
   * Bytes were added: {@code depth} bytes are now waiting for the reader.
   */
  default void onBuffered(long depth) {}

  /**
   * The reader took bytes: {@code depth} bytes are still waiting for it.
   */
  default void onDrained(long depth) {}

  /**
   * The stream has ended, the policy is no longer needed.
   */
  default void terminate() {}
}
