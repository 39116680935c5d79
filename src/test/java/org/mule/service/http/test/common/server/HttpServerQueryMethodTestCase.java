/*
 * A single catch-all handler replies 200 with a body that reports how many request body bytes it
 * received. The test writes a QUERY request by hand over a raw socket, reads the response headers
 * up to the blank line, and then reads exactly as many body bytes as the response's Content-Length
 * announces. It passes only if that body reports the full size of the request body.
 */
package org.mule.service.http.test.common.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import io.qameta.allure.Description;
import io.qameta.allure.Issue;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.test.netty.utils.TcpTextClient;

/**
 * Verifies the server-side dispatch of the QUERY method.
 * <p>
 * A QUERY request carrying a body must be routed to the registered request handler, with its body preserved.
 * <p>
 * Raw TCP is used so that the request is framed explicitly with Content-Length.
 */
public class HttpServerQueryMethodTestCase extends AbstractHttpServerTestCase {

  /**
   * Applied to the TCP client through setSoTimeout before any read.
   */
  private static final int SO_TIMEOUT = 5000;

  public HttpServerQueryMethodTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Override
  protected String getServerName() {
    return "query-method-test";
  }

  @BeforeEach
  void setUp() throws Exception {
    // Starts the server before the handler is added to it.
    setUpServer();

    // Catch-all: echoes the request body size so a QUERY body can verify delivery
    server.addRequestHandler("/*", this::echoBodySize);
  }

  /**
   * Reads the whole request entity into memory and reports its length, e.g. the test's 26-byte
   * JSON body yields "OK bodySize=26". If reading fails it still answers 200, but with "OK
   * noBody", so the test detects a lost body from the text, not the status.
   */
  private void echoBodySize(HttpRequestContext reqCtx,
                            HttpResponseReadyCallback callback) {
    try {
      byte[] body = reqCtx.getRequest().getEntity().getBytes();
      callback.responseReady(
          HttpResponse.builder()
              .statusCode(200)
              .entity(new StringHttpEntity("OK bodySize=" + body.length))
              .build(),
          new IgnoreResponseStatusCallback());
    } catch (Exception e) {
      // Body could not be read: simply return OK
      callback.responseReady(
          HttpResponse.builder()
              .statusCode(200)
              .entity(new StringHttpEntity("OK noBody"))
              .build(),
          new IgnoreResponseStatusCallback());
    }
  }

  /**
   * Accepts either HTTP version on the status line; the trailing space keeps 200 from matching a
   * status line such as "HTTP/1.1 2000".
   */
  private static Matcher<String> hasStatusCode(int code) {
    return Matchers.<String>anyOf(
        Matchers.startsWith("HTTP/1.1 " + code + " "),
        Matchers.startsWith("HTTP/1.0 " + code + " "));
  }

  @Test
  @Issue("W-23355657")
  @Description("QUERY request with a body is dispatched to the handler and its body is preserved")
  void queryMethodWithBody_isDispatchedAndBodyPreserved() throws Exception {
    // All ASCII, so its char count (26) equals its byte count, which the Content-Length header
    // below relies on.
    String body = "{\"filter\":\"status=active\"}";
    try (TcpTextClient tcp = new TcpTextClient("localhost", port)) {
      tcp.setSoTimeout(SO_TIMEOUT);
      // Frames the body with "Content-Length: 26", so the server has to read the body for a method
      // it may not treat as body-bearing.
      String request = ("QUERY /search HTTP/1.1\r\n"
          + "Host: localhost\r\n"
          + "Content-Type: application/json\r\n"
          + "Content-Length: %d\r\n"
          + "\r\n"
          + "%s").formatted(body.length(), body);
      tcp.sendString(request);

      // Reads only up to the blank line that ends the headers, leaving the body on the socket.
      String headers = tcp.receiveUntil("\r\n\r\n");
      assertThat("Server should dispatch QUERY to the handler and return 200", headers, hasStatusCode(200));
      // If the response has no usable Content-Length (cl not above 0), the body is taken as "" and
      // the following assertion fails.
      int cl = TcpTextClient.getContentLength(headers);
      String responseBody = cl > 0 ? tcp.receive(cl) : "";
      assertThat("QUERY body must be delivered to the handler, not dropped as a bodyless method",
                 responseBody, is("OK bodySize=" + body.length()));
    }
  }

}
