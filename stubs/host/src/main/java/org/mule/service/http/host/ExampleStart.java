/* Stand-in for the host runtime: the example start, which loads and uses the service as the host does. */
package org.mule.service.http.host;

import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.http.api.HttpService;
import org.mule.service.http.netty.impl.provider.NettyHttpServiceProvider;

/**
 * Does the host's part: creates the service provider, hands it the scheduler service, takes the HTTP service from the
 * definition, starts it, uses it and stops it.
 */
public final class ExampleStart {

  private ExampleStart() {}

  public static void main(String[] args) throws Exception {
    NettyHttpServiceProvider provider = new NettyHttpServiceProvider();
    provider.setSchedulerService(new HostSchedulerService());
    ServiceDefinition definition = provider.getServiceDefinition();
    HttpService service = (HttpService) definition.getService();
    service.start();
    try {
      System.out.println(service.getName());
    } finally {
      service.stop();
    }
  }
}
