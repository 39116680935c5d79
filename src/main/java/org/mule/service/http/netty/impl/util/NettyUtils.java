/*
 * Static helpers for Netty code: copying a buffer's readable bytes into a NIO buffer, and
 * classifying failures that should be reported as the remote side closing the connection.
 */
package org.mule.service.http.netty.impl.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.netty.http.client.PrematureCloseException;

/**
 * Basic Netty Utils
 */
public final class NettyUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(NettyUtils.class);

  private NettyUtils() {
    super();
  }

  public static ByteBuffer toNioBuffer(ByteBuf nettyBuf) {
    // Takes the readable region without moving the reader index; with copy set to false, Netty may
    // hand back the buffer's own heap array instead of a fresh copy.
    byte[] bytes = ByteBufUtil.getBytes(nettyBuf,
                                        nettyBuf.readerIndex(),
                                        nettyBuf.readableBytes(),
                                        false);
    return ByteBuffer.wrap(bytes);
  }

  public static boolean shouldWrapAsRemotelyClosed(final Throwable exception) {
    // Checks run in order: reset message, closed channel caused by an SSL handshake failure, any
    // decoder error, then premature close.
    if (isConnectionReset(exception)) {
      return true;
    }
    if (exception instanceof ClosedChannelException && hasSuppressedSSLException(exception)) {
      return true;
    }
    if (exception instanceof DecoderException) {
      LOGGER.warn("Caught exception. Interpreting it as a Remotely Closed", exception);
      return true;
    }
    return exception instanceof PrematureCloseException;
  }

  public static boolean isConnectionReset(Throwable exception) {
    // Matching is by message text only, so a null exception or a null message yields false.
    if (exception != null) {
      String message = exception.getMessage();
      if (message == null)
        return false;

      return message.contains("Connection reset");

    }
    return false;
  }

  private static boolean hasSuppressedSSLException(Throwable exception) {
    // Only the first suppressed exception is inspected.
    return exception.getSuppressed() != null &&
        exception.getSuppressed().length > 0 &&
        exception.getSuppressed()[0] instanceof SSLHandshakeException;
  }
}
