package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the open connections of a server, so that a stop can wait for them to close.
 */
@Sharable
public class ConnectionsCounterHandler extends ChannelInboundHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionsCounterHandler.class);

  private final Lock lock = new ReentrantLock();
  private final Condition allClosed = lock.newCondition();
  private int activeConnections;

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    lock.lock();
    try {
      activeConnections++;
    } finally {
      lock.unlock();
    }
    super.channelActive(ctx);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    lock.lock();
    try {
      activeConnections--;
      // Signals at zero or below, so a waiter isn't left blocked if the count ever drops past
      // zero.
      if (activeConnections <= 0) {
        allClosed.signalAll();
      }
    } finally {
      lock.unlock();
    }
    super.channelInactive(ctx);
  }

  /**
   * Waits until no connection is open, at most {@code timeout}. An interrupt ends the wait, keeping the thread's interrupt
   * status.
   *
   * @return whether all connections are closed
   */
  public boolean waitForConnectionsToBeClosed(String serverName, long timeout, TimeUnit unit) {
    long remainingNanos = unit.toNanos(timeout);
    lock.lock();
    try {
      while (activeConnections > 0) {
        if (remainingNanos <= 0) {
          LOGGER.debug("Server {} still has {} open connections", serverName, activeConnections);
          return false;
        }
        // awaitNanos returns the time left, so spurious wakeups don't stretch the total wait
        // beyond the timeout.
        remainingNanos = allClosed.awaitNanos(remainingNanos);
      }
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      LOGGER.debug("Interrupted while waiting for the connections of server {} to close", serverName);
      // Read under the lock, so the result reflects the count at the moment of the interrupt.
      return activeConnections <= 0;
    } finally {
      lock.unlock();
    }
  }
}
