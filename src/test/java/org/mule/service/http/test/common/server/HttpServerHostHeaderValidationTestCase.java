package org.mule.service.http.test.common.server;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;

/**
 * Tests that HttpServer rejects HTTP/1.1 requests with missing or duplicated Host headers,
 * either with a 400 response or by closing the connection.
 */
@Issue("W-23052713")
public class HttpServerHostHeaderValidationTestCase extends AbstractHttpServerTestCase {

  public HttpServerHostHeaderValidationTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setup() throws Exception {
    setUpServer();
    // Only a request that passes validation reaches this handler and gets a 200.
    server.addRequestHandler("/api", (requestContext, responseCallback) ->
                                 responseCallback.responseReady(HttpResponse.builder().statusCode(200)
                                                                    .entity(new StringHttpEntity("ok"))
                                                                    .build(),
                                                                new AbstractHttpServiceTestCase.IgnoreResponseStatusCallback()));
  }

  @Override
  protected String getServerName() {
    return "host-header-validation-test";
  }

  @Test
  void multipleHostHeaders_areRejected() throws Exception {
    // Connection: close lets the server end the connection after replying, so the read returns
    // instead of waiting.
    String request = "GET /api HTTP/1.1\r\n"
        + "Host: frontend.example.com\r\n"
        + "Host: backend.internal\r\n"
        + "Connection: close\r\n\r\n";

    String response = sendRaw(request);
    assertRejectedOrClosed(response);
  }

  @Test
  void missingHostHeaderInHttp11_isRejected() throws Exception {
    String request = "GET /api HTTP/1.1\r\n"
        + "Accept: */*\r\n"
        + "Connection: close\r\n\r\n";

    String response = sendRaw(request);
    assertRejectedOrClosed(response);
  }

  @Test
  void missingHostHeaderInHttp10_isAccepted() throws Exception {
    // Host is only required for HTTP/1.1 requests;
    // HTTP/1.0 senders may omit it, and the server must still process the request.
    String request = "GET /api HTTP/1.0\r\n"
        + "Accept: */*\r\n"
        + "Connection: close\r\n\r\n";

    String response = sendRaw(request);
    MatcherAssert.assertThat("HTTP/1.0 has no Host header requirement (RFC 1945)",
                             response, Matchers.containsString("200"));
  }

  private String sendRaw(String request) throws IOException {
    try (Socket socket = new Socket("localhost", port.intValue())) {
      // Limits a read that gets no reply to 5 seconds so the test cannot block.
      socket.setSoTimeout(5000);
      OutputStream out = socket.getOutputStream();
      out.write(request.getBytes());
      out.flush();

      InputStream in = socket.getInputStream();
      byte[] buf = new byte[4096];
      int n;
      try {
        // Only one read is made, so only the first chunk of up to 4096 bytes is checked, and the
        // status line comes first. A read that hits the 5000 ms timeout is neither an answer nor a
        // close, and fails the test.
        n = in.read(buf);
      } catch (SocketTimeoutException e) {
        throw e;
      } catch (IOException e) {
        // Connection reset/aborted by server - also an acceptable rejection behavior
        return "CONNECTION_CLOSED";
      }
      // A return of -1 means the server closed the stream before sending anything. That yields "",
      // which the rejection check accepts.
      return n <= 0 ? "" : new String(buf, 0, n);
    }
  }

  private static void assertRejectedOrClosed(String response) {
    // A 400 with either protocol version in the status line counts as a rejection.
    MatcherAssert.assertThat("Server must reject with 400 (or close the connection); was: " + response,
                             response, Matchers.anyOf(Matchers.containsString("HTTP/1.1 400"),
                                                      Matchers.containsString("HTTP/1.0 400"),
                                                      Matchers.is("CONNECTION_CLOSED"),
                                                      Matchers.is("")));
  }
}
