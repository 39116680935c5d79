/* Stand-in for the host runtime's API type SchedulerConfig, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.scheduler;

/**
 * Settings for a custom {@link Scheduler}. Each {@code with*} call returns a new instance.
 */
public final class SchedulerConfig {

  private final String name;
  private final Integer maxConcurrentTasks;

  private SchedulerConfig(String name, Integer maxConcurrentTasks) {
    this.name = name;
    this.maxConcurrentTasks = maxConcurrentTasks;
  }

  /**
   * @return a configuration with nothing set.
   */
  public static SchedulerConfig config() {
    return new SchedulerConfig(null, null);
  }

  public SchedulerConfig withName(String name) {
    return new SchedulerConfig(name, maxConcurrentTasks);
  }

  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    return new SchedulerConfig(name, maxConcurrentTasks);
  }

  /**
   * @return the name, or {@code null} if not set.
   */
  public String getSchedulerName() {
    return name;
  }

  /**
   * @return the maximum number of tasks run at once, or {@code null} if not set.
   */
  public Integer getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }

  @Override
  public String toString() {
    return "SchedulerConfig{name=" + name + ", maxConcurrentTasks=" + maxConcurrentTasks + "}";
  }
}
