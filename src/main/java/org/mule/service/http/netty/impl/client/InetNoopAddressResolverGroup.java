/*
 * Gives connections a resolver that resolves nothing: every address counts as already resolved and
 * is handed back as given, so the target keeps its hostname for the proxy to resolve. One shared
 * instance serves all clients, and the group makes a resolver for each event executor through
 * newResolver.
 */
package org.mule.service.http.netty.impl.client;

import static java.util.Collections.singletonList;

import io.netty.resolver.AbstractAddressResolver;
import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * An {@link AddressResolverGroup} that leaves addresses unresolved, for connections made through a proxy, which resolves
 * the target host itself.
 */
public final class InetNoopAddressResolverGroup extends AddressResolverGroup<InetSocketAddress> {

  public static final InetNoopAddressResolverGroup INSTANCE = new InetNoopAddressResolverGroup();

  private InetNoopAddressResolverGroup() {
    // Single instance
  }

  @Override
  protected AddressResolver<InetSocketAddress> newResolver(EventExecutor executor) {
    return new AbstractAddressResolver<>(executor) {

      @Override
      protected boolean doIsResolved(InetSocketAddress address) {
        // With true here, the base resolver returns the address as it is instead of looking it up.
        return true;
      }

      @Override
      protected void doResolve(InetSocketAddress unresolvedAddress, Promise<InetSocketAddress> promise) {
        promise.setSuccess(unresolvedAddress);
      }

      @Override
      protected void doResolveAll(InetSocketAddress unresolvedAddress, Promise<List<InetSocketAddress>> promise) {
        // The list holds just the address given, still unresolved.
        promise.setSuccess(singletonList(unresolvedAddress));
      }
    };
  }
}
