/*
 * Adapts a ScheduledExecutorService to a reactor Scheduler whose three schedule methods forward to
 * a delegate built from that executor and catch RejectedExecutionException. A rejection is
 * swallowed, returning an already disposed handle, only once the executor reports shutdown;
 * otherwise it propagates. Workers and the clock pass straight through, and dispose leaves the
 * executor untouched.
 */
package org.mule.service.http.netty.impl.client;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.Disposables;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * A reactor {@link Scheduler} over an {@link ScheduledExecutorService} that silently drops scheduled tasks once the
 * executor was shut down, instead of throwing a {@code RejectedExecutionException}.
 */
public final class ShutdownTolerantScheduler implements Scheduler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownTolerantScheduler.class);

  private final ScheduledExecutorService executor;
  private final String name;
  private final Scheduler delegate;

  public ShutdownTolerantScheduler(ScheduledExecutorService executor, String name) {
    this.executor = executor;
    this.name = name;
    this.delegate = Schedulers.fromExecutorService(executor, name);
  }

  @Override
  public Disposable schedule(Runnable task) {
    try {
      return delegate.schedule(task);
    } catch (RejectedExecutionException e) {
      return dropIfShutdown(e);
    }
  }

  @Override
  public Disposable schedule(Runnable task, long delay, TimeUnit unit) {
    try {
      return delegate.schedule(task, delay, unit);
    } catch (RejectedExecutionException e) {
      return dropIfShutdown(e);
    }
  }

  @Override
  public Disposable schedulePeriodically(Runnable task, long initialDelay, long period, TimeUnit unit) {
    try {
      return delegate.schedulePeriodically(task, initialDelay, period, unit);
    } catch (RejectedExecutionException e) {
      return dropIfShutdown(e);
    }
  }

  /**
   * Executor state is checked after the rejection, so a rejection from an executor that is still
   * running is rethrown unchanged to the caller.
   */
  private Disposable dropIfShutdown(RejectedExecutionException e) {
    if (!executor.isShutdown()) {
      throw e;
    }
    LOGGER.debug("Executor of '{}' was shut down; dropping the scheduled task", name);
    // Callers still get a non-null handle, already marked disposed, so cancelling it does nothing.
    return Disposables.disposed();
  }

  @Override
  public Worker createWorker() {
    // Workers are not wrapped, so rejections of tasks scheduled through a worker are not dropped
    // here.
    return delegate.createWorker();
  }

  @Override
  public long now(TimeUnit unit) {
    return delegate.now(unit);
  }

  @Override
  public void dispose() {
    // Intentionally leaves the executor running.
  }
}
