/* Stand-in for the host runtime's API type HttpService, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api;

import org.mule.runtime.api.service.Service;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.domain.entity.EntityFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;

/**
 * The HTTP service: gives access to server, client and entity factories.
 */
public interface HttpService extends Service {

  HttpServerFactory getServerFactory();

  HttpClientFactory getClientFactory();

  EntityFactory getEntityFactory();
}
