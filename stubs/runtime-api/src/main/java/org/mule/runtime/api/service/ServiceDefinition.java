/* Stand-in for the host runtime's API type ServiceDefinition, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.service;

/**
 * Pairs a service contract with the instance that implements it.
 */
public class ServiceDefinition {

  private final Class<? extends Service> serviceClass;
  private final Service service;

  public ServiceDefinition(Class<? extends Service> serviceClass, Service service) {
    this.serviceClass = serviceClass;
    this.service = service;
  }

  /**
   * @return the contract the service is registered under.
   */
  public Class<? extends Service> getServiceClass() {
    return serviceClass;
  }

  public Service getService() {
    return service;
  }
}
