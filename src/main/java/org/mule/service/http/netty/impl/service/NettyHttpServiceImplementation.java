package org.mule.service.http.netty.impl.service;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.domain.entity.EntityFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.service.http.netty.impl.client.HttpClientConnectionManager;
import org.mule.service.http.netty.impl.message.content.NettyEntityFactory;

/**
 * The {@link HttpService} on Netty: it creates the servers, the clients and the entities of the host's HTTP traffic.
 */
public class NettyHttpServiceImplementation implements HttpService {

  private final SchedulerService schedulerService;
  private final EntityFactory entityFactory = new NettyEntityFactory();
  private final HttpClientConnectionManager clientConnectionManager;

  public NettyHttpServiceImplementation(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
    this.clientConnectionManager = new HttpClientConnectionManager(schedulerService);
  }

  @Override
  public String getName() {
    return "HTTP Service using Netty";
  }

  @Override
  public void start() throws Exception {
    clientConnectionManager.initialise();
  }

  @Override
  public void stop() throws Exception {
    clientConnectionManager.dispose();
  }

  @Override
  public HttpServerFactory getServerFactory() {
    throw new UnsupportedOperationException("HTTP servers are not available yet");
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return configuration -> clientConnectionManager.getOrCreateClient(configuration.getName(), () -> configuration);
  }

  @Override
  public EntityFactory getEntityFactory() {
    return entityFactory;
  }
}
