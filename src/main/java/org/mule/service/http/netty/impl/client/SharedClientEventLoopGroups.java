package org.mule.service.http.netty.impl.client;

import io.netty.channel.EventLoopGroup;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.service.http.netty.impl.transport.NativeChannelTransportSpecifics;

/**
 * The event loop groups shared by the HTTP clients of the service: the one serving the channels and the one used by the DNS
 * resolver. Each of them is backed by its own {@link Scheduler}.
 * <p>
 * The groups are created lazily, on the first request for them, and are shut down together with their schedulers on
 * {@link #dispose()}, after which they can no longer be requested.
 */
class SharedClientEventLoopGroups {

  private static final int GRACEFUL_SHUTDOWN_WAIT_SECONDS = 5;

  private final Supplier<Scheduler> selectorsSchedulerSupplier;
  private final int selectorsCount;
  private final Supplier<Scheduler> dnsSchedulerSupplier;
  private final int dnsLoopCount;

  private Scheduler selectorsScheduler;
  private Scheduler dnsScheduler;
  private EventLoopGroup selectorsGroup;
  private EventLoopGroup dnsGroup;
  private boolean disposed;

  SharedClientEventLoopGroups(Supplier<Scheduler> selectorsSchedulerSupplier, int selectorsCount,
                              Supplier<Scheduler> dnsSchedulerSupplier, int dnsLoopCount) {
    this.selectorsSchedulerSupplier = selectorsSchedulerSupplier;
    this.selectorsCount = selectorsCount;
    this.dnsSchedulerSupplier = dnsSchedulerSupplier;
    this.dnsLoopCount = dnsLoopCount;
  }

  /**
   * Synchronized so that concurrent first calls create a single scheduler and group. After
   * dispose() it throws IllegalStateException instead of building a new group.
   */
  synchronized EventLoopGroup selectors() {
    checkNotDisposed();
    if (selectorsGroup == null) {
      // The supplier is called only on the first request, so a group that is never requested never
      // takes a scheduler.
      selectorsScheduler = selectorsSchedulerSupplier.get();
      selectorsGroup = NativeChannelTransportSpecifics.createLoopGroup(selectorsCount, selectorsScheduler);
    }
    return selectorsGroup;
  }

  synchronized EventLoopGroup dns() {
    checkNotDisposed();
    if (dnsGroup == null) {
      dnsScheduler = dnsSchedulerSupplier.get();
      dnsGroup = NativeChannelTransportSpecifics.createLoopGroup(dnsLoopCount, dnsScheduler);
    }
    return dnsGroup;
  }

  synchronized void dispose() {
    // This is set before anything is shut down, so a later request fails even if a shutdown step
    // throws part way through.
    disposed = true;
    if (selectorsGroup != null) {
      // No quiet period, and at most 5 seconds for termination. The wait ignores interrupts so
      // that the scheduler below is stopped only after the group has finished.
      selectorsGroup.shutdownGracefully(0, GRACEFUL_SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS).syncUninterruptibly();
      selectorsGroup = null;
    }
    // The group was created over this scheduler, so the scheduler is stopped only once the group
    // has terminated.
    if (selectorsScheduler != null) {
      selectorsScheduler.stop();
      selectorsScheduler = null;
    }
    if (dnsGroup != null) {
      dnsGroup.shutdownGracefully(0, GRACEFUL_SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS).syncUninterruptibly();
      dnsGroup = null;
    }
    // Every field is nulled once released, so a second dispose() does nothing.
    if (dnsScheduler != null) {
      dnsScheduler.stop();
      dnsScheduler = null;
    }
  }

  private void checkNotDisposed() {
    if (disposed) {
      throw new IllegalStateException("The shared event loop groups of the HTTP client service were already disposed");
    }
  }
}
