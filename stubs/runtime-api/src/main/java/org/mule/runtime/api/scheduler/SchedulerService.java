/* Stand-in for the host runtime's API type SchedulerService, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.scheduler;

/**
 * Provides the {@link Scheduler}s that a service may use.
 */
public interface SchedulerService {

  /**
   * @param config    how the scheduler is set up
   * @param queueSize how many tasks may wait for a thread
   * @return a scheduler with its own threads
   */
  Scheduler customScheduler(SchedulerConfig config, int queueSize);
}
