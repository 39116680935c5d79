/* Stand-in for the host runtime's API type Scheduler, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

/**
 * An executor handed out by the {@link SchedulerService}.
 */
public interface Scheduler extends ScheduledExecutorService {

  /**
   * Stops this scheduler, rejecting new tasks.
   */
  void stop();

  String getName();
}
