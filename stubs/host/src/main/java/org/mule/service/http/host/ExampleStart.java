/* Stand-in for the host runtime: the example start, which loads and uses the service as the host does. */
package org.mule.service.http.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.provider.NettyHttpServiceProvider;

/**
 * Does the host's part: creates the service provider, hands it the scheduler service, takes the HTTP service from the
 * definition, starts it, uses it and stops it.
 */
public final class ExampleStart {

  private ExampleStart() {}

  public static void main(String[] args) throws Exception {
    NettyHttpServiceProvider provider = new NettyHttpServiceProvider();
    provider.setSchedulerService(new HostSchedulerService());
    ServiceDefinition definition = provider.getServiceDefinition();
    HttpService service = (HttpService) definition.getService();
    service.start();
    try {
      if (args.length > 0 && args[0].equals("request")) {
        request(service, args);
      } else {
        System.out.println(service.getName());
      }
    } finally {
      service.stop();
    }
  }

  /**
   * {@code request METHOD URL [BODY]}: sends one request with a client of the service and prints the response.
   */
  private static void request(HttpService service, String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: request METHOD URL [BODY]");
      return;
    }
    HttpClient client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("example").build());
    client.start();
    try {
      HttpRequestBuilder request = HttpRequest.builder().method(args[1]).uri(args[2]);
      if (args.length > 3) {
        request.entity(new ByteArrayHttpEntity(args[3].getBytes(UTF_8)));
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
