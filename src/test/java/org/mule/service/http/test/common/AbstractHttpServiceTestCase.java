package org.mule.service.http.test.common;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.host.HostSchedulerService;
import org.mule.service.http.netty.impl.provider.NettyHttpServiceProvider;

/**
 * Base of the JUnit 5 tests that use the service as the host does: before each test the service is created through
 * {@link NettyHttpServiceProvider} with the host's scheduler service and started; after it, stopped.
 */
@ExtendWith(AbstractHttpServiceTestCase.ServiceToLoadResolver.class)
public abstract class AbstractHttpServiceTestCase extends AbstractHttpTestCase {

  /**
   * Stays null until startService assigns it, so stopService can tell whether a service was ever
   * made.
   */
  protected HttpService service;

  /**
   * @param serviceToLoad the class name of the service provider, given by {@link ServiceToLoadResolver}; this project has
   *                      one, {@link NettyHttpServiceProvider}
   */
  public AbstractHttpServiceTestCase(String serviceToLoad) {
    // The one provider of this project is the one used
  }

  @BeforeEach
  void startService() throws Exception {
    // The service is built the way the host builds it, through the provider and with the host's
    // scheduler service.
    NettyHttpServiceProvider provider = new NettyHttpServiceProvider();
    provider.setSchedulerService(new HostSchedulerService());
    service = (HttpService) provider.getServiceDefinition().getService();
    // JUnit 5 runs this before the @BeforeEach methods of subclasses, so they can already use a
    // started service.
    service.start();
  }

  @AfterEach
  void stopService() throws Exception {
    // Null when startService failed before the assignment; JUnit still runs @AfterEach then.
    if (service != null) {
      service.stop();
    }
  }

  /**
   * Supplies the {@code String serviceToLoad} constructor argument: the class name of the service provider.
   */
  public static class ServiceToLoadResolver implements ParameterResolver {

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
      // Only String parameters of constructors are claimed; String parameters of test methods are
      // left to other resolvers.
      return parameterContext.getDeclaringExecutable() instanceof java.lang.reflect.Constructor
          && parameterContext.getParameter().getType() == String.class;
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
      // Always the same provider class name, whatever test asks.
      return NettyHttpServiceProvider.class.getName();
    }
  }

  /**
   * A {@link ResponseStatusCallback} that ignores how the response went.
   */
  public static class IgnoreResponseStatusCallback implements ResponseStatusCallback {

    @Override
    public void responseSendFailure(Throwable throwable) {
      // Ignored
    }

    @Override
    public void responseSendSuccessfully() {
      // Ignored
    }
  }

  /**
   * A {@link FutureCallback} that ignores how the request went: the test reads the future instead.
   */
  public static class IgnoreFutureCallback implements FutureCallback<SimpleHttpResponse> {

    @Override
    public void completed(SimpleHttpResponse result) {
      // Ignored
    }

    @Override
    public void failed(Exception ex) {
      // Ignored
    }

    @Override
    public void cancelled() {
      // Ignored
    }
  }
}
