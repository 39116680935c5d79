/*
 * Checks that the server strips body framing headers from 304, 204 and 205 responses, whatever
 * entity or headers the handler supplies. setUp starts the server and maps each path to a handler
 * that answers with a fixed status and an empty, byte-array or streaming entity, in some cases
 * adding an explicit Content-Length or Transfer-Encoding header. Each test sends a GET to one of
 * those paths with a fresh Apache async client and hands the response to one of two verifiers. For
 * 304 and 204 the response must have neither Transfer-Encoding nor Content-Length. For 205 it must
 * have no Transfer-Encoding and a Content-Length of exactly "0".
 */
package org.mule.service.http.test.common.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.core5.http.Header;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;

@Story("Responses")
@Issue("W-21632770")
public class HttpServerNoBodyStatusTestCase extends AbstractHttpServerTestCase {

  /**
   * Non-empty payload of 40 ASCII bytes, so a byte-array or stream entity would give the response
   * a real body to frame unless the server drops it; its length also supplies the explicit
   * Content-Length value "40" used by two handlers.
   */
  private static final byte[] DATA = "Some payload that should not be included".getBytes(StandardCharsets.UTF_8);

  public HttpServerNoBodyStatusTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  public void setUp() throws Exception {
    // Must run before the registrations below, since they are made on the server it sets up.
    setUpServer();
    // Each path here must match the string the corresponding test requests; renaming one side
    // alone leaves the test hitting an unregistered path.
    server.addRequestHandler("/304/empty", this::handle304WithEmptyEntity);
    server.addRequestHandler("/304/bytes", this::handle304WithByteArrayEntity);
    server.addRequestHandler("/304/stream", this::handle304WithStreamingEntity);
    server.addRequestHandler("/304/with-content-length", this::handle304WithExplicitContentLengthHeader);
    server.addRequestHandler("/304/with-transfer-encoding", this::handle304WithExplicitTransferEncodingHeader);
    server.addRequestHandler("/204/empty", this::handle204WithEmptyEntity);
    server.addRequestHandler("/204/bytes", this::handle204WithByteArrayEntity);
    server.addRequestHandler("/204/stream", this::handle204WithStreamingEntity);
    server.addRequestHandler("/205/empty", this::handle205WithEmptyEntity);
    server.addRequestHandler("/205/bytes", this::handle205WithByteArrayEntity);
    server.addRequestHandler("/205/stream", this::handle205WithStreamingEntity);
    server.addRequestHandler("/205/with-content-length", this::handle205WithExplicitContentLengthHeader);
    server.addRequestHandler("/205/with-transfer-encoding", this::handle205WithExplicitTransferEncodingHeader);
  }

  @Override
  protected String getServerName() {
    return "no-body-status-test";
  }

  @Test
  void noBodyHeadersWhenEmptyEntityFor304() throws Exception {
    verifyNoBodyHeaders("/304/empty", HttpStatus.NOT_MODIFIED.getStatusCode());
  }

  @Test
  void noBodyHeadersWhenByteArrayEntityFor304() throws Exception {
    verifyNoBodyHeaders("/304/bytes", HttpStatus.NOT_MODIFIED.getStatusCode());
  }

  @Test
  void noBodyHeadersWhenStreamingEntityFor304() throws Exception {
    verifyNoBodyHeaders("/304/stream", HttpStatus.NOT_MODIFIED.getStatusCode());
  }

  /**
   * The handler sets Content-Length to "40" itself, so this passes only if the server removes a
   * header the handler added, not just one it would have derived from the entity.
   */
  @Test
  void contentLengthRemovedEvenWhenExplicitlySetFor304() throws Exception {
    verifyNoBodyHeaders("/304/with-content-length", HttpStatus.NOT_MODIFIED.getStatusCode());
  }

  @Test
  void transferEncodingRemovedEvenWhenExplicitlySetFor304() throws Exception {
    verifyNoBodyHeaders("/304/with-transfer-encoding", HttpStatus.NOT_MODIFIED.getStatusCode());
  }

  @Test
  void noBodyHeadersWhenEmptyEntityFor204() throws Exception {
    verifyNoBodyHeaders("/204/empty", HttpStatus.NO_CONTENT.getStatusCode());
  }

  @Test
  void noBodyHeadersWhenByteArrayEntityFor204() throws Exception {
    verifyNoBodyHeaders("/204/bytes", HttpStatus.NO_CONTENT.getStatusCode());
  }

  @Test
  void noBodyHeadersWhenStreamingEntityFor204() throws Exception {
    verifyNoBodyHeaders("/204/stream", HttpStatus.NO_CONTENT.getStatusCode());
  }

  /**
   * 205 tests use a separate verifier because Content-Length must be present with value 0 rather
   * than absent.
   */
  @Test
  void resetContentHeadersWhenEmptyEntityFor205() throws Exception {
    verifyResetContentHeaders("/205/empty");
  }

  @Test
  void resetContentHeadersWhenByteArrayEntityFor205() throws Exception {
    verifyResetContentHeaders("/205/bytes");
  }

  @Test
  void resetContentHeadersWhenStreamingEntityFor205() throws Exception {
    verifyResetContentHeaders("/205/stream");
  }

  @Test
  void contentLengthForcedToZeroEvenWhenExplicitlySetFor205() throws Exception {
    verifyResetContentHeaders("/205/with-content-length");
  }

  @Test
  void transferEncodingRemovedEvenWhenExplicitlySetFor205() throws Exception {
    verifyResetContentHeaders("/205/with-transfer-encoding");
  }

  /**
   * Builds a new client for each call and closes it through try-with-resources, so no connection
   * is reused across tests. The client must be started before execute; get() blocks until the
   * response arrives.
   */
  private void verifyNoBodyHeaders(String path, int expectedStatus) throws Exception {
    try (CloseableHttpAsyncClient httpClient = HttpAsyncClients.createDefault()) {
      httpClient.start();
      SimpleHttpResponse response =
          httpClient.execute(SimpleHttpRequest.create("GET", urlForPath(path)), new IgnoreFutureCallback()).get();

      assertThat(response.getCode(), is(expectedStatus));
      // containsHeader checks only presence, so even "Content-Length: 0" fails a 304 or 204 case.
      assertThat(response.containsHeader("Transfer-Encoding"), is(false));
      assertThat(response.containsHeader("Content-Length"), is(false));
    }
  }

  /**
   * Baseline 304 case with no payload at all; like every handler here it completes the response
   * synchronously inside the handler call.
   */
  private void handle304WithEmptyEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NOT_MODIFIED.getStatusCode())
                                       .entity(new EmptyHttpEntity())
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * The 40-byte array entity has a known length, which is the case where a Content-Length of 40
   * could otherwise appear on a 304.
   */
  private void handle304WithByteArrayEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NOT_MODIFIED.getStatusCode())
                                       .entity(new ByteArrayHttpEntity(DATA))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * The same 40 bytes wrapped in a stream, covering the streaming entity path for 304.
   */
  private void handle304WithStreamingEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NOT_MODIFIED.getStatusCode())
                                       .entity(new InputStreamHttpEntity(new ByteArrayInputStream(DATA)))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * Adds Content-Length "40" by hand on top of the 40-byte entity; the matching test expects the
   * header gone.
   */
  private void handle304WithExplicitContentLengthHeader(HttpRequestContext requestContext,
                                                        HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NOT_MODIFIED.getStatusCode())
                                       .addHeader("Content-Length", String.valueOf(DATA.length))
                                       .entity(new ByteArrayHttpEntity(DATA))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * Adds "Transfer-Encoding: chunked" by hand on top of a stream entity; the matching test expects
   * it removed.
   */
  private void handle304WithExplicitTransferEncodingHeader(HttpRequestContext requestContext,
                                                           HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NOT_MODIFIED.getStatusCode())
                                       .addHeader("Transfer-Encoding", "chunked")
                                       .entity(new InputStreamHttpEntity(new ByteArrayInputStream(DATA)))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * The expected status is fixed at 205, so this verifier serves only the /205 paths.
   */
  private void verifyResetContentHeaders(String path) throws Exception {
    try (CloseableHttpAsyncClient httpClient = HttpAsyncClients.createDefault()) {
      httpClient.start();
      SimpleHttpResponse response =
          httpClient.execute(SimpleHttpRequest.create("GET", urlForPath(path)), new IgnoreFutureCallback()).get();

      assertThat(response.getCode(), is(HttpStatus.RESET_CONTENT.getStatusCode()));
      assertThat(response.containsHeader("Transfer-Encoding"), is(false));
      // getFirstHeader returns null when the header is missing, so a 205 without Content-Length
      // fails with an exception on getValue rather than an assertion message.
      Header contentLength = response.getFirstHeader("Content-Length");
      // Must be exactly "0" even for the handler that set "40" explicitly.
      assertThat(contentLength.getValue(), is("0"));
    }
  }

  /**
   * 204 counterpart of the empty-entity case.
   */
  private void handle204WithEmptyEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NO_CONTENT.getStatusCode())
                                       .entity(new EmptyHttpEntity())
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * 204 with the 40-byte array entity, which must still yield no Content-Length.
   */
  private void handle204WithByteArrayEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NO_CONTENT.getStatusCode())
                                       .entity(new ByteArrayHttpEntity(DATA))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * 204 with the streamed payload, which must still yield no Transfer-Encoding.
   */
  private void handle204WithStreamingEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.NO_CONTENT.getStatusCode())
                                       .entity(new InputStreamHttpEntity(new ByteArrayInputStream(DATA)))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * 205 with no payload; the expected Content-Length is still "0", so the header must be present,
   * not omitted.
   */
  private void handle205WithEmptyEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.RESET_CONTENT.getStatusCode())
                                       .entity(new EmptyHttpEntity())
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * 205 with the 40-byte array entity; the body is discarded and the length reported as 0, not 40.
   */
  private void handle205WithByteArrayEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.RESET_CONTENT.getStatusCode())
                                       .entity(new ByteArrayHttpEntity(DATA))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * 205 with the streamed payload; no chunked framing is allowed, only Content-Length 0.
   */
  private void handle205WithStreamingEntity(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.RESET_CONTENT.getStatusCode())
                                       .entity(new InputStreamHttpEntity(new ByteArrayInputStream(DATA)))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * Handler-supplied Content-Length "40" that the server must replace with "0".
   */
  private void handle205WithExplicitContentLengthHeader(HttpRequestContext requestContext,
                                                        HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.RESET_CONTENT.getStatusCode())
                                       .addHeader("Content-Length", String.valueOf(DATA.length))
                                       .entity(new ByteArrayHttpEntity(DATA))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }

  /**
   * Handler-supplied "Transfer-Encoding: chunked" that must be dropped while Content-Length 0 is
   * still sent.
   */
  private void handle205WithExplicitTransferEncodingHeader(HttpRequestContext requestContext,
                                                           HttpResponseReadyCallback responseCallback) {
    responseCallback.responseReady(
                                   HttpResponse.builder()
                                       .statusCode(HttpStatus.RESET_CONTENT.getStatusCode())
                                       .addHeader("Transfer-Encoding", "chunked")
                                       .entity(new InputStreamHttpEntity(new ByteArrayInputStream(DATA)))
                                       .build(),
                                   new IgnoreResponseStatusCallback());
  }
}
