package org.mule.service.http.netty.impl.client;

import static io.netty.handler.codec.http.HttpHeaderNames.AUTHORIZATION;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.COOKIE;
import static io.netty.handler.codec.http.HttpHeaderNames.HOST;
import static io.netty.handler.codec.http.HttpHeaderNames.LOCATION;
import static io.netty.handler.codec.http.HttpHeaderNames.PROXY_AUTHORIZATION;
import static io.netty.handler.codec.http.HttpHeaderNames.SET_COOKIE;
import static io.netty.handler.codec.http.HttpHeaderNames.TRANSFER_ENCODING;
import static java.util.stream.Collectors.joining;
import static org.mule.service.http.netty.impl.client.proxy.SystemPropertiesProxyConfigResolver.resolveProxyConfig;

import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpDecoderConfig;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.NameResolver;
import io.netty.resolver.dns.DnsNameResolverBuilder;
import io.netty.resolver.dns.DnsServerAddressStreamProvider;
import io.netty.resolver.dns.RoundRobinDnsAddressResolverGroup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.auth.AuthClientHandler;
import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;
import org.mule.service.http.netty.impl.client.auth.AuthenticationHandler;
import org.mule.service.http.netty.impl.client.proxy.ClientProxy;
import org.mule.service.http.netty.impl.message.HttpResponseCreator;
import org.mule.service.http.netty.impl.message.ReactorNettyResponseWrapper;
import org.mule.service.http.netty.impl.util.CursorUtils;
import org.mule.service.http.netty.impl.util.NettyUtils;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.ByteBufFlux;
import reactor.netty.NettyPipeline;
import reactor.netty.http.HttpProtocol;
import reactor.netty.http.client.HttpClientResponse;
import reactor.netty.resources.ConnectionProvider;

/**
 * The {@link HttpClient} of the service, on Reactor Netty.
 * <p>
 * It follows redirects (carrying the cookies they set), authenticates requests (Basic, Digest, NTLM) through
 * {@link AuthClientHandler}, waits for {@code 100 Continue} before sending the
 * body of a request that expects it, and builds responses with {@link HttpResponseCreator}, either with the whole body read
 * or, with response streaming enabled, with a body fed as it arrives. Futures are completed on the IO tasks executor, or on
 * the calling thread when that executor refuses the task. With HTTP/2 on, requests go over HTTP/2: h2 chosen with ALPN
 * over TLS, h2c with prior knowledge on plain connections. With a proxy, configured or else taken from the system
 * properties, requests go through {@link ClientProxy}, which also gives the {@code Proxy-Authorization} values sent before
 * the first request and in answer to a {@code 407}.
 */
public class NettyHttpClient implements HttpClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(NettyHttpClient.class);

  private static final int MAX_REDIRECTS = 5;
  private static final String DEFAULT_NAME = "http-client";
  /**
   * Used only when no IO tasks scheduler is given: for example, 16 threads on 8 processors.
   */
  private static final int OWN_IO_THREADS = 2 * Runtime.getRuntime().availableProcessors();
  private static final HttpRequestOptions DEFAULT_OPTIONS = HttpRequestOptions.builder().build();

  private final String name;
  private final int connectionIdleTimeout;
  private final boolean usePersistentConnections;
  private final int maxConnections;
  private final boolean responseStreamingEnabled;
  private final boolean http2;
  private final ClientProxy proxy;
  private final SslContext sslContext;
  private final ExecutorService ioTasksScheduler;
  private final SharedClientEventLoopGroups eventLoopGroups;
  private final HttpResponseCreator responseCreator = new HttpResponseCreator();

  private ExecutorService ioExecutor;
  private ConnectionProvider connectionProvider;
  private AddressResolverGroup<InetSocketAddress> resolverGroup;
  private ReactorNettyClient reactorNettyClient;

  private NettyHttpClient(Builder builder) {
    this.name = builder.name == null ? DEFAULT_NAME : builder.name;
    this.connectionIdleTimeout = builder.connectionIdleTimeout;
    this.usePersistentConnections = builder.usePersistentConnections;
    this.maxConnections = builder.maxConnections;
    this.responseStreamingEnabled = builder.responseStreamingEnabled;
    this.http2 = builder.http2;
    // An explicit proxy configuration wins; otherwise one is looked up from the system properties
    // for this client's name.
    ProxyConfig proxyConfig = builder.proxyConfig != null ? builder.proxyConfig : resolveProxyConfig(name).orElse(null);
    this.proxy = proxyConfig != null ? new ClientProxy(proxyConfig) : null;
    this.sslContext = builder.sslContext;
    this.ioTasksScheduler = builder.ioTasksScheduler;
    this.eventLoopGroups = builder.eventLoopGroups;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public synchronized void start() {
    // Calling start again does nothing. After stop, it builds a new executor, resolver and pool.
    if (reactorNettyClient != null) {
      return;
    }
    // The executor is created here only when none was given, and only that one is shut down in
    // stop.
    ioExecutor = ioTasksScheduler != null ? ioTasksScheduler : Executors.newScheduledThreadPool(OWN_IO_THREADS, ioThreads());
    // With a proxy, no DNS lookup is made, because the proxy resolves the target.
    resolverGroup = proxy != null ? InetNoopAddressResolverGroup.INSTANCE : dnsResolverGroup();
    connectionProvider = connectionProvider();

    reactor.netty.http.client.HttpClient client = reactor.netty.http.client.HttpClient.create(connectionProvider)
        .keepAlive(usePersistentConnections)
        .resolver(resolverGroup)
        .doOnChannelInit((observer, channel, remoteAddress) -> {
          // Runs for every new channel, pooled or not.
          acceptBareLineFeeds(channel.pipeline());
          if (proxy != null) {
            proxy.configure(channel, remoteAddress);
          }
        });
    if (eventLoopGroups != null) {
      client = client.runOn(eventLoopGroups.selectors());
    }
    if (sslContext != null) {
      client = client.secure(spec -> spec.sslContext(sslContext));
    }
    if (http2) {
      // h2 is chosen with ALPN over TLS, and h2c with prior knowledge on plain connections.
      client = client.protocol(HttpProtocol.H2, HttpProtocol.H2C);
    }
    reactorNettyClient = new ReactorNettyClient(name, client, ioExecutor, ioScheduler(ioExecutor));
  }

  /**
   * Replaces the HTTP codec with one that also takes lines ended by a bare line feed, as some servers send them; the
   * other decoder settings are the defaults Reactor Netty uses.
   */
  private static void acceptBareLineFeeds(ChannelPipeline pipeline) {
    // The codec is replaced only when the pipeline holds an HttpClientCodec under that name;
    // otherwise the pipeline is left as it is.
    if (pipeline.get(NettyPipeline.HttpCodec) instanceof HttpClientCodec) {
      pipeline.replace(NettyPipeline.HttpCodec, NettyPipeline.HttpCodec,
                       new HttpClientCodec(new HttpDecoderConfig().setStrictLineParsing(false), false, false));
    }
  }

  private ThreadFactory ioThreads() {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      // Threads are named like "http-client-io-1". They are daemon threads, so they don't keep the
      // JVM alive.
      Thread thread = new Thread(runnable, name + "-io-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }

  private Scheduler ioScheduler(ExecutorService executor) {
    return executor instanceof ScheduledExecutorService scheduled
        ? new ShutdownTolerantScheduler(scheduled, name)
        : Schedulers.fromExecutorService(executor, name);
  }

  private ConnectionProvider connectionProvider() {
    // Without persistent connections, each request opens its own connection and the pool limits
    // don't apply.
    if (!usePersistentConnections) {
      return ConnectionProvider.newConnection();
    }
    ConnectionProvider.Builder provider = ConnectionProvider.builder(name)
        .maxConnections(maxConnections > 0 ? maxConnections : Integer.MAX_VALUE)
        .pendingAcquireMaxCount(-1);
    // For example, 30000 closes a connection idle for 30 s, checked every 30 s. A value of 0 or
    // less keeps idle connections.
    if (connectionIdleTimeout > 0) {
      Duration idleTimeout = Duration.ofMillis(connectionIdleTimeout);
      provider.maxIdleTime(idleTimeout).evictInBackground(idleTimeout);
    }
    return provider.build();
  }

  private AddressResolverGroup<InetSocketAddress> dnsResolverGroup() {
    DnsNameResolverBuilder resolverBuilder = new DnsNameResolverBuilder().datagramChannelType(NioDatagramChannel.class);
    if (eventLoopGroups == null) {
      // Without shared groups, lookups run on the connection's own loop.
      return new RoundRobinDnsAddressResolverGroup(resolverBuilder);
    }
    return new RoundRobinDnsAddressResolverGroup(resolverBuilder) {

      @Override
      protected NameResolver<InetAddress> newNameResolver(EventLoop eventLoop,
                                                          ChannelFactory<? extends DatagramChannel> channelFactory,
                                                          DnsServerAddressStreamProvider nameServerProvider)
          throws Exception {
        // Lookups run on the shared DNS event loops rather than on the loop of the connection.
        return super.newNameResolver(eventLoopGroups.dns().next(), channelFactory, nameServerProvider);
      }
    };
  }

  @Override
  public synchronized void stop() {
    if (reactorNettyClient == null) {
      return;
    }
    // Cleared first, so any later send fails with "not started".
    reactorNettyClient = null;
    connectionProvider.dispose();
    // The shared no-op group is never closed.
    if (resolverGroup != InetNoopAddressResolverGroup.INSTANCE) {
      resolverGroup.close();
    }
    // A scheduler supplied by the caller is left running; only the pool made in start is shut
    // down.
    if (ioExecutor != ioTasksScheduler) {
      ioExecutor.shutdownNow();
    }
  }

  /**
   * @return the resolver of the target addresses: none when requests go through a proxy, which resolves them itself.
   */
  public AddressResolverGroup<InetSocketAddress> getResolverGroup() {
    return resolverGroup;
  }

  @Override
  public HttpResponse send(HttpRequest request) throws IOException, TimeoutException {
    try {
      return sendAsync(request).get();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that get() cleared.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while waiting for the response", e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException ioException) {
        throw ioException;
      }
      if (cause instanceof TimeoutException timeoutException) {
        throw timeoutException;
      }
      if (cause instanceof RuntimeException runtimeException) {
        throw runtimeException;
      }
      // An Error or a checked non-IO cause reaches the caller wrapped in an IOException.
      throw new IOException(cause);
    }
  }

  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request) {
    return sendAsync(request, DEFAULT_OPTIONS);
  }

  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    CompletableFuture<HttpResponse> future = new CompletableFuture<>();
    try {
      HttpHeaders headers = new DefaultHttpHeaders();
      MultiMap<String, String> requestHeaders = request.getHeaders();
      // Values are trimmed: the whitespace around a header value is not part of it.
      requestHeaders.keySet().forEach(headerName -> requestHeaders.getAll(headerName)
          .forEach(value -> headers.add(headerName, value.trim())));

      AuthenticationEngine authEngine = null;
      HttpAuthentication authentication = options.getAuthentication();
      if (authentication != null) {
        authEngine = new AuthenticationEngine(authentication, request.getMethod(), request.getUri().toString());
        // The first value is taken with no challenge yet; null means nothing is sent until the
        // server asks.
        String firstHeader = authEngine.getNextHeader(null);
        if (firstHeader != null) {
          headers.set(AUTHORIZATION, firstHeader);
        }
      }
      Hop hop = new Hop(request.getMethod(), request.getUri(), headers, request.getEntity(), authEngine);
      // The cookie jar starts from the caller's own Cookie headers.
      Redirects redirects = new Redirects(headers.getAll(COOKIE));
      if (proxy != null && proxy.forwards(hop.uri)) {
        // The proxy's value for a first request, sent only when this proxy forwards the target.
        proxy.authorization(null).whenComplete((proxyAuthorization, error) -> {
          if (error != null) {
            fail(future, error);
            return;
          }
          if (proxyAuthorization != null) {
            headers.set(PROXY_AUTHORIZATION, proxyAuthorization);
          }
          send(hop, options, redirects, future);
        });
      } else {
        send(hop, options, redirects, future);
      }
    } catch (Exception e) {
      // A failure while building the request fails the future instead of being thrown.
      future.completeExceptionally(e);
    }
    return future;
  }

  private void send(Hop hop, HttpRequestOptions options, Redirects redirects, CompletableFuture<HttpResponse> future) {
    // Read once, so a concurrent stop either fails this send or lets it run.
    ReactorNettyClient client = reactorNettyClient;
    if (client == null) {
      future.completeExceptionally(new IllegalStateException("HTTP client '" + name + "' is not started"));
      return;
    }
    // A timeout of 0 or less means no response timeout.
    Duration responseTimeout = options.getResponseTimeout() > 0 ? Duration.ofMillis(options.getResponseTimeout()) : null;
    // Set only after subscribe returns, so the streaming callback may find it still empty.
    AtomicReference<Disposable> subscription = new AtomicReference<>();
    Disposable disposable = client
        .request(hop.method, hop.uri, hop.headers, hop.entity, hop.authEngine, responseTimeout,
                 (response, body) -> handleResponse(hop, response, body, options, future, subscription))
        .subscribe(outcome -> {
          if (outcome instanceof Redirect redirect) {
            followRedirect(hop, redirect, options, redirects, future);
          } else if (outcome instanceof ProxyChallenge challenge) {
            answerProxyChallenge(hop, challenge.response, options, redirects, future);
          } else if (outcome instanceof AuthRetry retry) {
            sendAgain(hop, AUTHORIZATION, retry.authorization, options, redirects, future);
          } else {
            complete(future, (HttpResponse) outcome);
          }
        }, error -> fail(future, error));
    subscription.set(disposable);
    // Only cancellation disposes the exchange; a normal completion leaves reading to the
    // subscriber.
    future.whenComplete((response, error) -> {
      if (error instanceof CancellationException) {
        disposable.dispose();
      }
    });
  }

  private Publisher<Object> handleResponse(Hop hop, HttpClientResponse response, ByteBufFlux body,
                                           HttpRequestOptions options, CompletableFuture<HttpResponse> future,
                                           AtomicReference<Disposable> subscription) {
    // A 407 is handled here only when the proxy forwards this target; otherwise it passes to the
    // checks below.
    if (response.status().code() == 407 && proxy != null && proxy.forwards(hop.uri)) {
      return aggregated(response, body).map(ProxyChallenge::new).cast(Object.class);
    }
    if (response.status().code() == 401 && hop.authEngine != null && !hop.authEngine.hasFinished()) {
      // A 401 that AuthClientHandler left, its connection unable to carry the next round: that round goes out on a new
      // exchange, and without a next value the 401 is the response.
      String challenge = AuthClientHandler.selectMatchingChallenge(hop.authEngine, response.responseHeaders());
      return aggregated(response, body).flatMap(unauthorized -> Mono.fromCallable(() -> hop.authEngine.getNextHeader(challenge))
          .<Object>map(AuthRetry::new).defaultIfEmpty(unauthorized));
    }
    if (options.isFollowsRedirect() && isRedirect(response)) {
      Redirect redirect = new Redirect(response.status().code(), response.responseHeaders().get(LOCATION),
                                       response.responseHeaders().getAll(SET_COOKIE));
      // The body of the redirect is read and dropped, so that the connection can be used again.
      return body.then(Mono.just(redirect));
    }
    if (hop.authEngine != null) {
      AuthenticationHandler.warnIfNtlmConfiguredButNotChallenged(hop.authEngine, response, hop.uri);
    }
    if (!responseStreamingEnabled) {
      return aggregated(response, body).cast(Object.class);
    }

    // The callback disposes the exchange's subscription when the streamed response calls it.
    ReactorNettyResponseWrapper streamedResponse = responseCreator.createFeedable(response, () -> {
      Disposable disposable = subscription.get();
      if (disposable != null) {
        disposable.dispose();
      }
    });
    // The future completes before the body arrives. Later errors go to the streamed response,
    // since fail ignores a completed future.
    complete(future, streamedResponse);
    return body
        .doOnNext(content -> {
          try {
            streamedResponse.feed(NettyUtils.toNioBuffer(content));
          } catch (IOException e) {
            throw Exceptions.propagate(e);
          }
        })
        .then(Mono.fromRunnable(() -> {
          try {
            streamedResponse.complete();
          } catch (IOException e) {
            throw Exceptions.propagate(e);
          }
        }))
        .onErrorResume(error -> {
          // The error ends the stream of the response, and the publisher completes empty, so the
          // subscriber's error path is not taken.
          streamedResponse.error(new IOException("Failed to read the response body", mapError(error)));
          return Mono.empty();
        });
  }

  /**
   * @return the response with its whole body read; an empty body gives a response with no content.
   */
  private Mono<HttpResponse> aggregated(HttpClientResponse response, ByteBufFlux body) {
    return body.aggregate()
        .map(content -> responseCreator.create(response, content))
        .switchIfEmpty(Mono.fromSupplier(() -> responseCreator.create(response, null)));
  }

  private static boolean isRedirect(HttpClientResponse response) {
    int status = response.status().code();
    // A 200 that carries a Location is followed as well, like a 3xx.
    return response.responseHeaders().contains(LOCATION) && (status == 200 || (status >= 300 && status < 400));
  }

  /**
   * Sends the request again with the next {@code Proxy-Authorization} value of the proxy; without a new one, the challenge is
   * the response.
   */
  private void answerProxyChallenge(Hop hop, HttpResponse challenge, HttpRequestOptions options, Redirects redirects,
                                    CompletableFuture<HttpResponse> future) {
    proxy.authorization(challenge).whenComplete((proxyAuthorization, error) -> {
      if (error != null) {
        fail(future, error);
      } else if (proxyAuthorization == null || proxyAuthorization.equals(hop.headers.get(PROXY_AUTHORIZATION))) {
        complete(future, challenge);
      } else {
        LOGGER.debug("Answering the proxy's challenge to the request to {}", hop.uri);
        sendAgain(hop, PROXY_AUTHORIZATION, proxyAuthorization, options, redirects, future);
      }
    });
  }

  /**
   * Sends the request again on a new exchange, its body from the start, with {@code header} set to {@code value}.
   */
  private void sendAgain(Hop hop, CharSequence header, String value, HttpRequestOptions options, Redirects redirects,
                         CompletableFuture<HttpResponse> future) {
    // A copy, so the headers of the earlier hop stay as they were.
    HttpHeaders headers = hop.headers.copy();
    headers.set(header, value);
    CursorUtils.rewindStreamContentIfPossible(hop.entity, name);
    send(new Hop(hop.method, hop.uri, headers, hop.entity, hop.authEngine), options, redirects, future);
  }

  private void followRedirect(Hop hop, Redirect redirect, HttpRequestOptions options, Redirects redirects,
                              CompletableFuture<HttpResponse> future) {
    // The future may already be done, for example cancelled.
    if (future.isDone()) {
      return;
    }
    // Five redirects are followed; the sixth fails the exchange.
    if (redirects.count == MAX_REDIRECTS) {
      future.completeExceptionally(new MuleRuntimeException("Too many redirects: more than " + MAX_REDIRECTS
          + " in a row, the last one from " + hop.uri));
      return;
    }
    redirects.count++;
    redirects.storeCookies(redirect.setCookies);

    String method = hop.method;
    HttpEntity entity = hop.entity;
    boolean dropBody = false;
    // After a 303, everything but HEAD becomes a bodiless GET, and a HEAD stays HEAD.
    if (redirect.status == 303 && !"HEAD".equals(method)) {
      method = "GET";
      dropBody = true;
    } else if ((redirect.status == 301 || redirect.status == 302) && "POST".equals(method)) {
      method = "GET";
      dropBody = !options.isSendBodyAlways();
    }

    URI location = hop.uri.resolve(redirect.location);
    HttpHeaders headers = hop.headers.copy();
    // Credentials are for the server that was asked, not for the one the redirect points to; the proxy's only go on to it.
    headers.remove(AUTHORIZATION);
    if (proxy == null || !proxy.forwards(location)) {
      headers.remove(PROXY_AUTHORIZATION);
    }
    // Removed so the host of the new target is used.
    headers.remove(HOST);
    // Replaced with the jar, which holds the caller's cookies plus those set along the way.
    headers.remove(COOKIE);
    String cookies = redirects.cookieHeader();
    if (!cookies.isEmpty()) {
      headers.set(COOKIE, cookies);
    }
    if (dropBody) {
      entity = new EmptyHttpEntity();
      // The headers must match the empty entity: no chunking and a length of 0.
      headers.remove(TRANSFER_ENCODING);
      headers.set(CONTENT_LENGTH, 0);
    }
    LOGGER.debug("Following the {} redirect from {} to {}", redirect.status, hop.uri, location);
    CursorUtils.rewindStreamContentIfPossible(entity, name);
    // The redirect target gets no authentication engine, so it is not answered with credentials.
    send(new Hop(method, location, headers, entity, null), options, redirects, future);
  }

  private void complete(CompletableFuture<HttpResponse> future, HttpResponse response) {
    // The future's dependent stages then run on the IO executor rather than on a Netty thread.
    onIoExecutor(() -> future.complete(response));
  }

  private void fail(CompletableFuture<HttpResponse> future, Throwable error) {
    // The response was already handed over, for example a streamed one, so the error can only be
    // logged.
    if (future.isDone()) {
      LOGGER.debug("Error after the response of client '{}' was handed over", name, error);
      return;
    }
    Throwable mapped = mapError(error);
    onIoExecutor(() -> future.completeExceptionally(mapped));
  }

  /**
   * Runs {@code completion} on the IO executor, or on this thread when the executor refuses it.
   */
  private void onIoExecutor(Runnable completion) {
    try {
      ioExecutor.execute(completion);
    } catch (RejectedExecutionException e) {
      LOGGER.debug("IO executor of client '{}' rejected a future's completion, completing on this thread", name);
      completion.run();
    }
  }

  private static Throwable mapError(Throwable error) {
    Throwable cause = Exceptions.unwrap(error);
    // A read timeout becomes the TimeoutException that send declares, keeping the original as its
    // cause.
    if (cause instanceof ReadTimeoutException) {
      TimeoutException timeout = new TimeoutException("No response received within the response timeout");
      timeout.initCause(cause);
      return timeout;
    }
    if (NettyUtils.shouldWrapAsRemotelyClosed(cause)) {
      return new IOException("Remotely closed", cause);
    }
    // Other checked causes are wrapped in an IOException.
    if (cause instanceof IOException || cause instanceof TimeoutException || cause instanceof RuntimeException) {
      return cause;
    }
    return new IOException(cause);
  }

  @Override
  public CompletableFuture<?> openWebSocket(HttpRequest request, String socketId, WebSocketCallback callback) {
    throw new UnsupportedOperationException("WebSockets are only supported in Enterprise Edition");
  }

  /**
   * One request of an exchange: the first one, or one sent to follow a redirect.
   */
  private record Hop(String method, URI uri, HttpHeaders headers, HttpEntity entity, AuthenticationEngine authEngine) {
  }

  /**
   * A {@code 407} of a proxy that forwards the request, read before the request is sent again.
   */
  private record ProxyChallenge(HttpResponse response) {
  }

  /**
   * The {@code Authorization} value that answers a {@code 401} on a new exchange.
   */
  private record AuthRetry(String authorization) {
  }

  /**
   * A response that points elsewhere, read before the next request is sent.
   */
  private record Redirect(int status, String location, List<String> setCookies) {
  }

  /**
   * The state kept across the redirects of one exchange: how many were followed, and the cookies of the caller and those
   * set along the way (a later value of a cookie replaces an earlier one).
   */
  private static final class Redirects {

    private final Map<String, String> cookies = new LinkedHashMap<>();
    private int count;

    private Redirects(List<String> callerCookieHeaders) {
      for (String header : callerCookieHeaders) {
        // "a=1; b=2" gives a to 1 and b to 2. Pairs with no '=' or an empty name are skipped, and
        // a later duplicate replaces an earlier one.
        for (String pair : header.split(";")) {
          int equals = pair.indexOf('=');
          if (equals > 0) {
            cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
          }
        }
      }
    }

    private void storeCookies(List<String> setCookies) {
      for (String setCookie : setCookies) {
        // The lax decoder returns null for a value it can't parse, and that value is skipped.
        Cookie cookie = ClientCookieDecoder.LAX.decode(setCookie);
        if (cookie == null) {
          continue;
        }
        // Max-Age, or Expires turned into one, of zero or less means the cookie is gone.
        if (cookie.maxAge() != Cookie.UNDEFINED_MAX_AGE && cookie.maxAge() <= 0) {
          cookies.remove(cookie.name());
        } else {
          cookies.put(cookie.name(), cookie.value());
        }
      }
    }

    private String cookieHeader() {
      // The cookies keep their insertion order: a=1 and b=2 give "a=1; b=2". An empty jar gives
      // "", and then no header is set.
      return cookies.entrySet().stream().map(cookie -> cookie.getKey() + "=" + cookie.getValue()).collect(joining("; "));
    }
  }

  /**
   * Builds a {@link NettyHttpClient}.
   */
  public static final class Builder {

    private String name;
    /**
     * The defaults are a 30 s idle timeout, persistent connections and no connection limit.
     */
    private int connectionIdleTimeout = 30000;
    private boolean usePersistentConnections = true;
    private int maxConnections = -1;
    private boolean responseStreamingEnabled;
    private boolean http2;
    private ProxyConfig proxyConfig;
    private SslContext sslContext;
    private ExecutorService ioTasksScheduler;
    private SharedClientEventLoopGroups eventLoopGroups;

    private Builder() {}

    Builder withName(String name) {
      this.name = name;
      return this;
    }

    /**
     * @param http2 whether requests go over HTTP/2
     */
    Builder withHttp2(boolean http2) {
      this.http2 = http2;
      return this;
    }

    Builder withEventLoopGroups(SharedClientEventLoopGroups eventLoopGroups) {
      this.eventLoopGroups = eventLoopGroups;
      return this;
    }

    /**
     * @param connectionIdleTimeout milliseconds after which an unused pooled connection is closed; 0 or less to keep it
     */
    public Builder withConnectionIdleTimeout(int connectionIdleTimeout) {
      this.connectionIdleTimeout = connectionIdleTimeout;
      return this;
    }

    public Builder withUsingPersistentConnections(boolean usePersistentConnections) {
      this.usePersistentConnections = usePersistentConnections;
      return this;
    }

    /**
     * @param ioTasksScheduler runs the blocking work of the client (reading request bodies) and completes the futures
     */
    public Builder withIOTasksScheduler(ExecutorService ioTasksScheduler) {
      this.ioTasksScheduler = ioTasksScheduler;
      return this;
    }

    public Builder withResponseStreamingEnabled(boolean responseStreamingEnabled) {
      this.responseStreamingEnabled = responseStreamingEnabled;
      return this;
    }

    /**
     * @param maxConnections the most connections open at once; 0 or less for no limit
     */
    public Builder withMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
      return this;
    }

    public Builder withProxyConfig(ProxyConfig proxyConfig) {
      this.proxyConfig = proxyConfig;
      return this;
    }

    /**
     * @param sslContext the client TLS context, or {@code null} for plain connections only
     */
    public Builder withSslContext(SslContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    public NettyHttpClient build() {
      return new NettyHttpClient(this);
    }
  }
}
