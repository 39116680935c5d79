/*
 * Runs one HTTP or HTTPS listener. start() binds a server socket on two Netty event loop groups,
 * and each accepted connection goes to the initializer given to the builder, while added handlers
 * go to the listener registry. At most one stop() runs at a time; at its end the channel field is
 * reset, so a later stop() does nothing. Every setting is fixed by the Builder except the shutdown
 * timeout, which is read from its supplier on each stop.
 */
package org.mule.service.http.netty.impl.server;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.mule.runtime.http.api.HttpConstants.Protocol.HTTP;
import static org.mule.runtime.http.api.HttpConstants.Protocol.HTTPS;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.function.Supplier;

import org.mule.runtime.http.api.HttpConstants.Protocol;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link HttpServer} on Netty. Each accepted connection is set up by its {@link AcceptedConnectionChannelInitializer};
 * requests go to the handlers of its {@link HttpListenerRegistry}. {@link #stop()} stops accepting, closes the idle
 * connections and waits for the busy ones to finish their response, at most the shutdown timeout, before dropping them.
 */
public class NettyHttpServer implements HttpServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(NettyHttpServer.class);

  private final String name;
  private final InetSocketAddress serverAddress;
  private final HttpListenerRegistry httpListenerRegistry;
  private final Supplier<Long> shutdownTimeout;
  private final AcceptedConnectionChannelInitializer clientChannelHandler;
  private final SslContext sslContext;

  private EventLoopGroup acceptorGroup;
  private EventLoopGroup workerGroup;
  /**
   * Non-null only from a successful bind until the end of stop(); stop() uses it to tell whether
   * there is anything to stop.
   */
  private Channel serverChannel;
  /**
   * Guarded by this; true while a stop() works outside the lock, so a concurrent stop() returns at
   * once instead of closing the same channel again.
   */
  private boolean stopping;

  private NettyHttpServer(Builder builder) {
    this.name = builder.name;
    this.serverAddress = builder.serverAddress;
    this.httpListenerRegistry = builder.httpListenerRegistry;
    this.shutdownTimeout = builder.shutdownTimeout;
    this.clientChannelHandler = builder.clientChannelHandler;
    this.sslContext = builder.sslContext;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public synchronized void start() throws IOException {
    // One thread accepts sockets, and a worker count of 0 lets Netty choose its default; both
    // factories make daemon threads, so they don't keep the JVM running.
    acceptorGroup = new NioEventLoopGroup(1, new DefaultThreadFactory(name + "-acceptor", true));
    workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory(name + "-worker", true));
    try {
      // sync() blocks until the bind completes and rethrows its failure, such as an address in
      // use, into the catch below.
      serverChannel = new ServerBootstrap()
          .group(acceptorGroup, workerGroup)
          .channel(NioServerSocketChannel.class)
          .option(ChannelOption.SO_REUSEADDR, true)
          .childHandler(clientChannelHandler)
          .bind(serverAddress).sync().channel();
    } catch (Exception e) {
      // The groups already exist at this point, so they are shut down before the failure is
      // reported, or their threads would stay behind.
      shutdownGroups();
      // The interrupt flag is restored because the exception is wrapped in an IOException, and the
      // caller would otherwise lose it.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new IOException("Could not start server " + name + " on " + serverAddress, e);
    }
    LOGGER.debug("Server {} listening on {}", name, serverAddress);
  }

  @Override
  public HttpServer stop() {
    synchronized (this) {
      // Also true when start() never succeeded, so stop() and dispose() do nothing then.
      if (serverChannel == null || stopping) {
        return this;
      }
      // The lock is released before the steps below, which can take the whole shutdown timeout, so
      // other synchronized callers aren't held that long.
      stopping = true;
    }
    try {
      // The listening socket closes first, so no new connection arrives while the open ones are
      // drained.
      serverChannel.close().syncUninterruptibly();
      clientChannelHandler.closeConnectionsWhenIdle();
      // A false result means connections were still open when the timeout ran out; the group
      // shutdown below then closes them.
      if (!clientChannelHandler.waitForConnectionsToBeClosed(name, shutdownTimeout.get(), MILLISECONDS)) {
        LOGGER.warn("Server {} dropped the connections still open after the shutdown timeout", name);
      }
    } finally {
      // In a finally block, so the threads are released even when closing or waiting throws.
      shutdownGroups();
      synchronized (this) {
        serverChannel = null;
        stopping = false;
      }
    }
    LOGGER.debug("Server {} stopped", name);
    return this;
  }

  private void shutdownGroups() {
    // Quiet period 0 and a 5-second cap, waited for without interruption; the workers go first,
    // then the acceptor.
    workerGroup.shutdownGracefully(0, 5, SECONDS).syncUninterruptibly();
    acceptorGroup.shutdownGracefully(0, 5, SECONDS).syncUninterruptibly();
  }

  @Override
  public void dispose() {
    stop();
  }

  @Override
  public Protocol getProtocol() {
    return sslContext == null ? HTTP : HTTPS;
  }

  @Override
  public RequestHandlerManager addRequestHandler(String path, RequestHandler handler) {
    // A null method collection makes the registry route every method of the path to the handler.
    return httpListenerRegistry.addRequestHandler(null, path, handler);
  }

  @Override
  public RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler handler) {
    return httpListenerRegistry.addRequestHandler(methods, path, handler);
  }

  /**
   * @return what sets up the connections this server accepts.
   */
  public AcceptedConnectionChannelInitializer getClientChannelHandler() {
    return clientChannelHandler;
  }

  /**
   * Builds a {@link NettyHttpServer}.
   */
  public static final class Builder {

    private String name;
    private InetSocketAddress serverAddress;
    private HttpListenerRegistry httpListenerRegistry;
    private Supplier<Long> shutdownTimeout;
    private AcceptedConnectionChannelInitializer clientChannelHandler;
    private SslContext sslContext;

    private Builder() {}

    public Builder withName(String name) {
      this.name = name;
      return this;
    }

    public Builder withServerAddress(InetSocketAddress serverAddress) {
      this.serverAddress = serverAddress;
      return this;
    }

    public Builder withHttpListenerRegistry(HttpListenerRegistry httpListenerRegistry) {
      this.httpListenerRegistry = httpListenerRegistry;
      return this;
    }

    /**
     * @param shutdownTimeout gives, when the server stops, how many milliseconds to wait for open connections
     */
    public Builder withShutdownTimeout(Supplier<Long> shutdownTimeout) {
      this.shutdownTimeout = shutdownTimeout;
      return this;
    }

    public Builder withClientChannelHandler(AcceptedConnectionChannelInitializer clientChannelHandler) {
      this.clientChannelHandler = clientChannelHandler;
      return this;
    }

    /**
     * @param sslContext the TLS context of the server, which makes its protocol HTTPS
     */
    public Builder withSslContext(SslContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    /**
     * No field is checked here: start() binds serverAddress and stop() calls
     * shutdownTimeout.get(), so both must be set.
     */
    public NettyHttpServer build() {
      return new NettyHttpServer(this);
    }
  }
}
