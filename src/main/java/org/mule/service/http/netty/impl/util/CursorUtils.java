package org.mule.service.http.netty.impl.util;

import java.io.IOException;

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
   * Moves the content of {@code entity} back to its start when it is a {@link Cursor}, so that it can be sent again. Does
   * nothing for a {@code null} entity or for content that is not a cursor.
   */
  public static void rewindStreamContentIfPossible(HttpEntity entity, String clientName) {
    if (entity == null || !entity.isStreaming()) {
      return;
    }
    if (entity.getContent() instanceof Cursor cursor) {
      try {
        cursor.seek(0);
      } catch (IOException e) {
        LOGGER.warn("Client '{}' could not rewind the request body to send it again", clientName, e);
      }
    }
  }
}
