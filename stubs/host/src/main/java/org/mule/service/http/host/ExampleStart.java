/* Stand-in for the host runtime: the example start, which loads and uses the service as the host does. */
package org.mule.service.http.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.Http2ProtocolConfig;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.provider.NettyHttpServiceProvider;

/**
 * Does the host's part: creates the service provider, hands it the scheduler service, takes the HTTP service from the
 * definition, starts it, uses it and stops it. With no arguments it prints the service's name; with {@code serve PORT} it
 * runs a server on localhost:PORT that answers each request with its method, path, headers and body, until stopped; with
 * {@code request METHOD URL [BODY]} it sends one request with a client of the service and prints the response. The flag
 * {@code --http2} turns HTTP/2 on in the server's and the client's configuration (h2c with prior knowledge on plain HTTP).
 */
public final class ExampleStart {

  private static final ResponseStatusCallback PRINT_FAILURES = new ResponseStatusCallback() {

    @Override
    public void responseSendFailure(Throwable throwable) {
      throwable.printStackTrace();
    }

    @Override
    public void responseSendSuccessfully() {
      // Nothing to do
    }
  };

  private ExampleStart() {}

  public static void main(String[] arguments) throws Exception {
    List<String> args = new ArrayList<>(List.of(arguments));
    boolean http2 = args.remove("--http2");
    NettyHttpServiceProvider provider = new NettyHttpServiceProvider();
    provider.setSchedulerService(new HostSchedulerService());
    ServiceDefinition definition = provider.getServiceDefinition();
    HttpService service = (HttpService) definition.getService();
    service.start();
    try {
      if (args.size() == 2 && args.get(0).equals("serve")) {
        serve(service, Integer.parseInt(args.get(1)), http2);
      } else if (!args.isEmpty() && args.get(0).equals("request")) {
        request(service, args, http2);
      } else {
        System.out.println(service.getName());
      }
    } finally {
      service.stop();
    }
  }

  private static void serve(HttpService service, int port, boolean http2) throws Exception {
    HttpServer server = service.getServerFactory()
        .create(new HttpServerConfiguration.Builder().setHost("localhost").setPort(port).setName("example")
            .setHttp2Config(new Http2ProtocolConfig(http2)).build());
    server.addRequestHandler("/*", (context, callback) -> callback.responseReady(echo(context.getRequest()), PRINT_FAILURES));
    server.start();
    System.out.println("Serving on http://localhost:" + port + "/ (Ctrl-C stops)");
    CountDownLatch stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.stop().dispose();
      stopped.countDown();
    }));
    stopped.await();
  }

  private static HttpResponse echo(HttpRequest request) {
    StringBuilder text = new StringBuilder(request.getMethod()).append(' ').append(request.getPath()).append('\n');
    for (String name : request.getHeaderNames()) {
      for (String value : request.getHeaders().getAll(name)) {
        text.append(name).append(": ").append(value).append('\n');
      }
    }
    text.append('\n');
    try {
      text.append(new String(request.getEntity().getBytes(), UTF_8));
    } catch (Exception e) {
      text.append("(the body could not be read: ").append(e).append(')');
    }
    return HttpResponse.builder().addHeader("Content-Type", "text/plain; charset=UTF-8")
        .entity(new ByteArrayHttpEntity(text.toString().getBytes(UTF_8))).build();
  }

  /**
   * {@code request METHOD URL [BODY]}: sends one request with a client of the service and prints the response.
   */
  private static void request(HttpService service, List<String> args, boolean http2) throws Exception {
    if (args.size() < 3) {
      System.err.println("Usage: request METHOD URL [BODY]");
      return;
    }
    HttpClient client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("example")
        .setHttp2Config(new Http2ProtocolConfig(http2)).build());
    client.start();
    try {
      HttpRequestBuilder request = HttpRequest.builder().method(args.get(1)).uri(args.get(2));
      if (args.size() > 3) {
        request.entity(new ByteArrayHttpEntity(args.get(3).getBytes(UTF_8)));
      }
      HttpResponse response = client.send(request.build());
      System.out.println(response.getStatusCode() + " " + response.getReasonPhrase());
      MultiMap<String, String> headers = response.getHeaders();
      headers.keySet().forEach(name -> headers.getAll(name).forEach(value -> System.out.println(name + ": " + value)));
      System.out.println();
      System.out.println(new String(response.getEntity().getBytes(), UTF_8));
    } finally {
      client.stop();
    }
  }
}
