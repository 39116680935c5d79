/*
 * Checks that the Netty HTTP service provider, given a mocked scheduler service, builds a service
 * definition that declares the HttpService contract and holds the Netty implementation.
 */
package org.mule.service.http.test.netty.impl.provider;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.http.api.HttpService;
import org.mule.service.http.netty.impl.provider.NettyHttpServiceProvider;
import org.mule.service.http.netty.impl.service.NettyHttpServiceImplementation;
import org.mule.service.http.test.common.AbstractHttpTestCase;

public class NettyHttpServiceProviderTestCase extends AbstractHttpTestCase {

  private NettyHttpServiceProvider httpServiceProvider;

  @Before
  public void setup() {
    SchedulerService schedulerService = Mockito.mock(SchedulerService.class);

    httpServiceProvider = new NettyHttpServiceProvider();
    // The scheduler service is injected before either test calls getServiceDefinition.
    httpServiceProvider.setSchedulerService(schedulerService);
  }

  @Test
  public void providerCreatesDefinitionWithCorrectClass() {
    ServiceDefinition serviceDefinition = httpServiceProvider.getServiceDefinition();

    // The definition's declared class is the API interface, not the implementation class.
    MatcherAssert.assertThat(serviceDefinition.getServiceClass(), Matchers.is(HttpService.class));
  }

  @Test
  public void createdDefinitionReturnsCorrectServiceImplementation() {
    ServiceDefinition serviceDefinition = httpServiceProvider.getServiceDefinition();

    MatcherAssert.assertThat(serviceDefinition.getService(),
                             Matchers.is(Matchers.instanceOf(NettyHttpServiceImplementation.class)));
    // The name is compared as an exact string, so any change to the service's name breaks this
    // test.
    MatcherAssert.assertThat(serviceDefinition.getService().getName(), Matchers.is("HTTP Service using Netty"));
  }
}
