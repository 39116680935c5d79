package org.mule.service.http.netty.impl.client.proxy;

import static io.netty.handler.codec.http.HttpHeaderNames.PROXY_AUTHENTICATE;
import static io.netty.handler.codec.http.HttpHeaderNames.PROXY_AUTHORIZATION;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.regex.Pattern.CASE_INSENSITIVE;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.proxy.HttpProxyHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.mule.runtime.http.api.client.proxy.AuthHeaderFactory;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.auth.BasicAuthHeaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.netty.NettyPipeline;

/**
 * The proxy of an HTTP client, from its {@link ProxyConfig}. A target whose host matches one of the non-proxy hosts
 * (comma-separated, {@code *} standing for any characters) is reached directly. Otherwise a SOCKS proxy carries every
 * connection (through {@link SocksProxyHandlers}), and an HTTP proxy carries TLS connections through a {@code CONNECT}
 * tunnel and forwards plain requests, which go to it with the absolute URI in their request line and with the
 * {@code Proxy-Authorization} values that {@link #authorization(HttpResponse)} gives.
 */
public final class ClientProxy {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientProxy.class);

  private static final String PROXY_HANDLER = "clientProxy";

  private final ProxyConfig config;
  /**
   * One case-insensitive, whole-host pattern per comma-separated entry; empty when none are
   * configured, so every host is proxied.
   */
  private final List<Pattern> nonProxyHosts;

  public ClientProxy(ProxyConfig config) {
    this.config = config;
    String hosts = config.getNonProxyHosts();
    // Each "*" leaves the quoted text for ".*". For example, " *.local " is trimmed, quoted to
    // \Q*.local\E and becomes \Q\E.*\Q.local\E. That matches "db.local" and "DB.LOCAL" but not
    // "local". Blank entries, as in "a,,b", are dropped.
    this.nonProxyHosts = hosts == null ? List.of()
        : Arrays.stream(hosts.split(",")).map(String::trim).filter(host -> !host.isEmpty())
            .map(host -> Pattern.compile(Pattern.quote(host).replace("*", "\\E.*\\Q"), CASE_INSENSITIVE))
            .toList();
  }

  /**
   * @return whether a request to {@code uri} goes to the proxy for it to forward: a plain HTTP request through an HTTP proxy.
   */
  public boolean forwards(URI uri) {
    // A SOCKS proxy never forwards, and HTTPS goes through a CONNECT tunnel, so only plain http
    // URIs to proxied hosts take the absolute-form request line.
    return !(config instanceof ProxyConfig.SocksProxyConfig) && "http".equalsIgnoreCase(uri.getScheme())
        && isProxied(uri.getHost());
  }

  private boolean isProxied(String host) {
    // matches() needs the whole host to fit the pattern, not just a part of it.
    return nonProxyHosts.stream().noneMatch(pattern -> pattern.matcher(host).matches());
  }

  /**
   * Puts on a new connection to {@code remoteAddress}, its HTTP codec and TLS handler already in place, the handler that
   * takes it through the proxy; or, for a host reached directly, the one that connects it to the resolved address, since the
   * client leaves the resolution of target hosts to the proxy.
   */
  public void configure(Channel channel, SocketAddress remoteAddress) {
    InetSocketAddress target = (InetSocketAddress) remoteAddress;
    ChannelPipeline pipeline = channel.pipeline();
    // A direct host is connected to itself; building the InetSocketAddress from the host string
    // resolves it here.
    if (!isProxied(target.getHostString())) {
      pipeline.addFirst(PROXY_HANDLER, new Redirect(new InetSocketAddress(target.getHostString(), target.getPort()), null));
    } else if (config instanceof ProxyConfig.SocksProxyConfig socks) {
      // addFirst puts the proxy handler ahead of TLS, so the SOCKS or CONNECT exchange runs in
      // plain and TLS runs inside the tunnel.
      pipeline.addFirst(PROXY_HANDLER, SocksProxyHandlers.create(socks));
    } else if (pipeline.get(NettyPipeline.SslHandler) != null) {
      InetSocketAddress proxyAddress = new InetSocketAddress(config.getHost(), config.getPort());
      // The CONNECT carries the value a configured AuthHeaderFactory gives before any challenge, as the first forwarded
      // request does.
      String authorization = authorization(null).join();
      // A factory's value wins over username and password; join waits for it. With neither, the
      // CONNECT carries no credentials.
      pipeline.addFirst(PROXY_HANDLER, authorization != null
          ? new HttpProxyHandler(proxyAddress, new DefaultHttpHeaders().set(PROXY_AUTHORIZATION, authorization))
          : config.getUsername() != null && config.getPassword() != null
              ? new HttpProxyHandler(proxyAddress, config.getUsername(), config.getPassword())
              : new HttpProxyHandler(proxyAddress));
    } else {
      String origin = "http://" + HttpUtil.formatHostnameForHttp(target) + ":" + target.getPort();
      // Writes pass from tail to head, so sitting after the codec lets Redirect rewrite
      // HttpRequest objects before they are encoded.
      pipeline.addAfter(NettyPipeline.HttpCodec, PROXY_HANDLER,
                        new Redirect(new InetSocketAddress(config.getHost(), config.getPort()), origin));
    }
    LOGGER.debug("Connection to {} set up with {}", target, pipeline.get(PROXY_HANDLER));
  }

  /**
   * @param challenge the proxy's {@code 407} answer to the last request, or {@code null} before the first request
   * @return the {@code Proxy-Authorization} value of the next request, or {@code null} for none: the one of the configured
   *         {@link AuthHeaderFactory} (asked again after a challenge only while it has not finished), else the Basic one of
   *         the configured username and password, in answer to a Basic challenge.
   */
  public CompletableFuture<String> authorization(HttpResponse challenge) {
    AuthHeaderFactory factory = config.getAuthHeaderFactory();
    if (factory != null) {
      // Before the first request a factory is always asked; after a challenge it is asked only
      // until it reports finished, then no header is sent.
      return challenge != null && factory.hasFinished() ? completedFuture(null) : factory.generateHeader(challenge);
    }
    // Basic credentials go only in answer to a challenge whose Proxy-Authenticate value starts
    // with "Basic", ignoring case, never on the first request.
    if (challenge == null || config.getUsername() == null || config.getPassword() == null
        || challenge.getHeaders().getAll(PROXY_AUTHENTICATE.toString()).stream()
            .noneMatch(value -> value.regionMatches(true, 0, "Basic", 0, 5))) {
      return completedFuture(null);
    }
    return completedFuture(BasicAuthHeaderFactory.header(config.getUsername(), config.getPassword()));
  }

  /**
   * Connects the channel to another address than the one asked, and, given the origin of the target, puts it before the path
   * of each request, as a forwarding proxy expects.
   */
  private static final class Redirect extends ChannelOutboundHandlerAdapter {

    private final SocketAddress address;
    private final String origin;

    private Redirect(SocketAddress address, String origin) {
      this.address = address;
      this.origin = origin;
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
                        ChannelPromise promise) {
      // The asked remoteAddress is ignored; the channel always connects to the address given at
      // construction.
      ctx.connect(address, localAddress, promise);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
      if (origin != null && msg instanceof HttpRequest request && request.uri().startsWith("/")) {
        request.setUri(origin + request.uri());
      }
      ctx.write(msg, promise);
    }
  }
}
