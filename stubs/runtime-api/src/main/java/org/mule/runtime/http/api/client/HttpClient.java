/* Stand-in for the host runtime's API type HttpClient, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Sends HTTP requests. {@link #start()} must be called before sending and {@link #stop()} when done.
 */
public interface HttpClient {

  void start();

  void stop();

  /**
   * Sends {@code request} with the default {@link HttpRequestOptions} and waits for the response.
   */
  HttpResponse send(HttpRequest request) throws IOException, TimeoutException;

  /**
   * Sends {@code request} with the default {@link HttpRequestOptions}.
   */
  CompletableFuture<HttpResponse> sendAsync(HttpRequest request);

  CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options);

  /**
   * Opens a WebSocket to the URI of {@code request}.
   *
   * @param socketId identifies the socket
   * @param callback receives the socket events
   */
  CompletableFuture<?> openWebSocket(HttpRequest request, String socketId, WebSocketCallback callback);
}
