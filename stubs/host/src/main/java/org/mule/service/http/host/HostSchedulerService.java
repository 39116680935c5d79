/* Stand-in for the host runtime's scheduler service: hands out schedulers over JDK executors. */
package org.mule.service.http.host;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

/**
 * The host's {@link SchedulerService}: each scheduler is a pool of daemon threads named after its configuration, as large
 * as the configuration's maximum of concurrent tasks.
 */
public class HostSchedulerService implements SchedulerService {

  private static final int DEFAULT_THREADS = 2 * Runtime.getRuntime().availableProcessors();

  @Override
  public Scheduler customScheduler(SchedulerConfig config, int queueSize) {
    int threads = config.getMaxConcurrentTasks() == null ? DEFAULT_THREADS : config.getMaxConcurrentTasks();
    String name = config.getSchedulerName() == null ? "scheduler" : config.getSchedulerName();
    // queueSize is ignored in this stub and tasks wait in an unbounded queue, unlike the host's
    // service, which holds at most queueSize waiting tasks.
    return new HostScheduler(name, threads);
  }

  private static final class HostScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

    private final String name;

    HostScheduler(String name, int threads) {
      super(threads, daemonThreads(name));
      this.name = name;
    }

    @Override
    public void stop() {
      shutdownNow();
    }

    @Override
    public String getName() {
      return name;
    }

    private static ThreadFactory daemonThreads(String name) {
      AtomicInteger count = new AtomicInteger();
      return runnable -> {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      };
    }
  }
}
