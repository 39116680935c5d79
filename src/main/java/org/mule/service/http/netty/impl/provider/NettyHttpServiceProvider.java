package org.mule.service.http.netty.impl.provider;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.http.api.HttpService;
import org.mule.service.http.netty.impl.service.NettyHttpServiceImplementation;

/**
 * The entry point of the plug-in: the host creates it, hands it its {@link SchedulerService} and takes from it the
 * definition of the {@link HttpService} it offers.
 */
public class NettyHttpServiceProvider {

  private SchedulerService schedulerService;

  public void setSchedulerService(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  public ServiceDefinition getServiceDefinition() {
    // setSchedulerService must be called first, or the implementation gets null. Every call builds
    // a new implementation.
    return new ServiceDefinition(HttpService.class, new NettyHttpServiceImplementation(schedulerService));
  }
}
