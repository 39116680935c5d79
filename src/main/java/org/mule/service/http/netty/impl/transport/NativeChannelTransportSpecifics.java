package org.mule.service.http.netty.impl.transport;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import org.mule.runtime.api.scheduler.Scheduler;

/**
 * Creates the Netty transport pieces of the service: the event loop groups, whose threads come from the host's schedulers.
 */
public final class NativeChannelTransportSpecifics {

  private NativeChannelTransportSpecifics() {
    // Nothing to do
  }

  /**
   * An event loop group of {@code threads} loops, each of them running on a thread taken from {@code scheduler}.
   */
  public static EventLoopGroup createLoopGroup(int threads, Scheduler scheduler) {
    // Each loop runs on a thread taken from scheduler, which serves as the group's Executor. If
    // threads is 0, Netty picks its own default count.
    return new NioEventLoopGroup(threads, scheduler);
  }
}
