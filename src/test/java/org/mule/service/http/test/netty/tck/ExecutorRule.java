package org.mule.service.http.test.netty.tck;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.rules.ExternalResource;

/**
 * A JUnit 4 rule giving an executor of as many threads as needed, shut down after the tests. {@link #setRejectNext()} makes
 * it reject the next task.
 */
public class ExecutorRule extends ExternalResource {

  private RejectingExecutor executor;

  @Override
  protected void before() {
    executor = new RejectingExecutor();
  }

  @Override
  protected void after() {
    executor.shutdownNow();
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  /**
   * Makes the next task given to the executor fail with {@link RejectedExecutionException}.
   */
  public void setRejectNext() {
    executor.rejectNext.set(true);
  }

  private static final class RejectingExecutor extends ThreadPoolExecutor {

    private final AtomicBoolean rejectNext = new AtomicBoolean();

    private RejectingExecutor() {
      // No core threads and a SynchronousQueue: each task goes straight to an idle thread or a new
      // one, never into a queue. Idle threads end after 60 seconds.
      super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "executor-rule");
        // Daemon threads, so a task still running after the tests cannot keep the JVM from
        // exiting.
        thread.setDaemon(true);
        return thread;
      });
    }

    @Override
    public void execute(Runnable command) {
      // The flag is cleared in the same step it is read, so each setRejectNext call rejects
      // exactly one task, even with concurrent submits.
      if (rejectNext.compareAndSet(true, false)) {
        throw new RejectedExecutionException("Rejected as asked by the test");
      }
      super.execute(command);
    }
  }
}
