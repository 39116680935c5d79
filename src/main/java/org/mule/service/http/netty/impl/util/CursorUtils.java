package org.mule.service.http.netty.impl.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.mule.runtime.api.streaming.Cursor;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for request bodies backed by a repeatable {@link Cursor} stream.
 */
public final class CursorUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(CursorUtils.class);

  private CursorUtils() {
    // Nothing to do
  }

  /**
   * @return {@code content} itself, or for a {@link Cursor} a view of it that a close leaves open, so that the body can be
   *         rewound and sent again (a redirect, an authentication round).
   */
  public static InputStream keepingCursorOpen(InputStream content) {
    // Only a Cursor is shielded. Closing the wrapper leaves the cursor open for a later seek(0),
    // while any other stream is closed as usual.
    return content instanceof Cursor ? CloseShieldInputStream.wrap(content) : content;
  }

  /**
   * Moves the content of {@code entity} back to its start when it is a {@link Cursor}, so that it can be sent again. Does
   * nothing for a {@code null} entity or for content that is not a cursor.
   */
  public static void rewindStreamContentIfPossible(HttpEntity entity, String clientName) {
    if (entity == null || !entity.isStreaming()) {
      return;
    }
    if (entity.getContent() instanceof Cursor cursor) {
      try {
        // Held as a read of the body holds it, so that a read under way ends before the cursor moves.
        synchronized (entity) {
          cursor.seek(0);
        }
      } catch (IOException e) {
        // A failed rewind is only logged. The method still returns normally, and the body is sent
        // again from wherever the cursor now stands.
        LOGGER.warn("Client '{}' could not rewind the request body to send it again", clientName, e);
      }
    }
  }
}
