package org.mule.service.http.netty.impl.server.util;

import static java.lang.Integer.getInteger;
import static java.util.Locale.ROOT;
import static java.util.stream.Collectors.toSet;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.METHOD_NOT_ALLOWED;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.NOT_FOUND;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.REQUEST_TOO_LONG;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.SERVICE_UNAVAILABLE;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request handlers of a server, by path and method. A path ending in "/*" takes every path under it; an exact path
 * wins over such a pattern, and a longer pattern over a shorter one. A request that matches no path gets 404, one that
 * matches a path but none of its methods 405, one whose handler is stopped 503, and one with more headers than
 * {@link #getMaxServerRequestHeaders()} 413.
 */
public class HttpListenerRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpListenerRegistry.class);

  private static final String MAX_SERVER_REQUEST_HEADERS_KEY = "mule.http.MAX_SERVER_REQUEST_HEADERS";
  private static final int DEFAULT_MAX_HEADERS = 100;

  /**
   * Static and volatile: shared by every registry, and a refresh is seen by all threads.
   */
  private static volatile int maxServerRequestHeaders = readMaxServerRequestHeaders();

  /**
   * Lookups iterate over a snapshot without locking while handlers are added or disposed. Each add
   * or remove copies the list.
   */
  private final List<Registration> registrations = new CopyOnWriteArrayList<>();

  /**
   * @return how many headers a request may have; set with the system property {@value #MAX_SERVER_REQUEST_HEADERS_KEY},
   *         read again by {@link #refreshMaxServerRequestHeaders()}.
   */
  public static int getMaxServerRequestHeaders() {
    return maxServerRequestHeaders;
  }

  public static void refreshMaxServerRequestHeaders() {
    maxServerRequestHeaders = readMaxServerRequestHeaders();
  }

  private static int readMaxServerRequestHeaders() {
    return getInteger(MAX_SERVER_REQUEST_HEADERS_KEY, DEFAULT_MAX_HEADERS);
  }

  /**
   * Routes the requests to {@code path} with one of {@code methods} ({@code null} for any) to {@code handler}, which is
   * started.
   */
  public RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler handler) {
    // Upper-cased with the ROOT locale, so matching ignores case and does not depend on the
    // default locale. An empty collection accepts no method, so requests to the path get 405.
    Set<String> upperCaseMethods = methods == null ? null : methods.stream().map(m -> m.toUpperCase(ROOT)).collect(toSet());
    Registration registration = new Registration(path, upperCaseMethods, handler);
    registrations.add(registration);
    return registration;
  }

  /**
   * @return the handler of {@code request}, or one that answers the error status the request gets.
   */
  public RequestHandler getRequestHandler(HttpRequest request) {
    // Checked before routing, so even a request to an unknown path gets 413.
    if (request.getHeaders().size() > maxServerRequestHeaders) {
      return errorHandler(REQUEST_TOO_LONG, "Request entity too large");
    }
    String path = request.getPath();
    Registration best = null;
    int bestSpecificity = -1;
    boolean pathMatched = false;
    for (Registration registration : registrations) {
      // Among equally specific matches, the one registered first wins, because the comparison is
      // strict.
      int specificity = registration.specificityFor(path);
      if (specificity < 0) {
        continue;
      }
      // A path match whose methods reject the request still counts here, turning the final 404
      // into 405.
      pathMatched = true;
      if (registration.accepts(request.getMethod()) && specificity > bestSpecificity) {
        best = registration;
        bestSpecificity = specificity;
      }
    }
    if (best == null) {
      return pathMatched
          ? errorHandler(METHOD_NOT_ALLOWED, "Method not allowed for endpoint: " + path)
          : errorHandler(NOT_FOUND, "No listener for endpoint: " + path);
    }
    // The best match is chosen before its state is checked. If it is stopped, the request gets 503
    // even when a less specific, started registration also matches.
    if (!best.started) {
      return errorHandler(SERVICE_UNAVAILABLE, "Service not available for endpoint: " + path);
    }
    return best.handler;
  }

  private static RequestHandler errorHandler(HttpStatus status, String message) {
    // A send failure of an error response is only logged.
    return (requestContext, responseCallback) -> responseCallback
        .responseReady(HttpResponse.builder().statusCode(status.getStatusCode()).entity(new StringHttpEntity(message))
            .build(), new ResponseStatusCallback() {

              @Override
              public void responseSendFailure(Throwable throwable) {
                LOGGER.debug("Sending the {} response failed", status.getStatusCode(), throwable);
              }

              @Override
              public void responseSendSuccessfully() {
                // Nothing to do
              }
            });
  }

  private final class Registration implements RequestHandlerManager {

    private final String path;
    private final Set<String> methods;
    private final RequestHandler handler;
    /**
     * A registration is live as soon as it is added. stop keeps it (503); dispose removes it (404
     * or 405).
     */
    private volatile boolean started = true;

    private Registration(String path, Set<String> methods, RequestHandler handler) {
      this.path = path;
      this.methods = methods;
      this.handler = handler;
    }

    /**
     * @return -1 if {@code requestPath} isn't this registration's; otherwise higher the more specific the match.
     */
    private int specificityFor(String requestPath) {
      if (path.equals(requestPath)) {
        // An exact match outranks any pattern, whatever its length.
        return Integer.MAX_VALUE;
      }
      if (path.endsWith("/*")) {
        String prefix = path.substring(0, path.length() - 1);
        if (requestPath.startsWith(prefix) || requestPath.equals(path.substring(0, path.length() - 2))) {
          return prefix.length();
        }
      }
      return -1;
    }

    private boolean accepts(String method) {
      return methods == null || methods.contains(method.toUpperCase(ROOT));
    }

    @Override
    public void start() {
      started = true;
    }

    @Override
    public void stop() {
      started = false;
    }

    @Override
    public void dispose() {
      registrations.remove(this);
    }
  }
}
