/*
 * Checks that the HTTP service's server factory refuses to create a server bound to a host name
 * that cannot be resolved. The failure must surface as a ServerCreationException whose deepest
 * cause is an UnknownHostException. The name ends in the reserved .invalid suffix, so DNS lookup
 * cannot succeed. The port comes from a dynamically allocated free port.
 */
package org.mule.service.http.test.common.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.functional.junit4.matchers.ThrowableRootCauseMatcher.hasRootCause;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.runtime.http.api.server.ServerCreationException;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.tck.junit5.DynamicPort;

@Feature("HTTP Service")
@Issue("W-21921687")
public class ServerCreationWithUnresolvableHostTestCase extends AbstractHttpServiceTestCase {

  /**
   * The port is filled with a free port, which is also published as the system property "port".
   */
  @DynamicPort(systemProperty = "port")
  Integer port;

  public ServerCreationWithUnresolvableHostTestCase(final String serviceToLoad) {
    super(serviceToLoad);
  }

  @Test
  void createServerFailsWhenHostCannotBeResolved() {
    HttpServerFactory serverFactory = service.getServerFactory();

    HttpServerConfiguration serverConfig = new HttpServerConfiguration.Builder()
        .setHost("this.host.does.not.exist.invalid")
        .setPort(port)
        .setName("unresolvable-host-test")
        .build();

    // create must throw rather than return a server, and the thrown exception is kept so its cause
    // chain can be inspected.
    ServerCreationException thrown =
        assertThrows(ServerCreationException.class, () -> serverFactory.create(serverConfig));

    // hasRootCause follows the cause chain to its end, so any wrapping between the factory and the
    // DNS lookup does not matter.
    assertThat(thrown, hasRootCause(instanceOf(UnknownHostException.class)));
  }

}
