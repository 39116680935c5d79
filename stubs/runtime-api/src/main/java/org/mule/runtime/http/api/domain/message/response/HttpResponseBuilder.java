/* Stand-in for the host runtime's API type HttpResponseBuilder, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * Builds an {@link HttpResponse}. Defaults: status 200, the standard reason phrase of the status, empty body, no headers.
 */
public class HttpResponseBuilder {

  private int statusCode = HttpStatus.OK.getStatusCode();
  private String reasonPhrase;
  private HttpEntity entity = new EmptyHttpEntity();
  private MultiMap<String, String> headers = new CaseInsensitiveMultiMap(false);

  HttpResponseBuilder() {}

  public HttpResponseBuilder statusCode(int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  /**
   * @param reasonPhrase replaces the standard reason phrase of the status
   */
  public HttpResponseBuilder reasonPhrase(String reasonPhrase) {
    this.reasonPhrase = reasonPhrase;
    return this;
  }

  public HttpResponseBuilder entity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  /**
   * Adds a value to the header, keeping the earlier ones.
   */
  public HttpResponseBuilder addHeader(String name, String value) {
    headers.put(name, value);
    return this;
  }

  /**
   * Replaces all headers with a copy of {@code headers}.
   */
  public HttpResponseBuilder headers(MultiMap<String, String> headers) {
    this.headers = new CaseInsensitiveMultiMap(false);
    this.headers.putAll(headers);
    return this;
  }

  public HttpResponse build() {
    String phrase = reasonPhrase;
    if (phrase == null) {
      phrase = HttpStatus.getReasonPhraseForStatusCode(statusCode);
    }
    MultiMap<String, String> builtHeaders = new CaseInsensitiveMultiMap(false);
    builtHeaders.putAll(headers);
    return new BuiltHttpResponse(statusCode, phrase == null ? "" : phrase, entity, builtHeaders);
  }

  private static final class BuiltHttpResponse implements HttpResponse {

    private final int statusCode;
    private final String reasonPhrase;
    private final HttpEntity entity;
    private final MultiMap<String, String> headers;

    private BuiltHttpResponse(int statusCode, String reasonPhrase, HttpEntity entity, MultiMap<String, String> headers) {
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
      this.entity = entity;
      this.headers = headers;
    }

    @Override
    public int getStatusCode() {
      return statusCode;
    }

    @Override
    public String getReasonPhrase() {
      return reasonPhrase;
    }

    @Override
    public HttpEntity getEntity() {
      return entity;
    }

    @Override
    public String getHeaderValue(String headerName) {
      return headers.get(headerName);
    }

    @Override
    public MultiMap<String, String> getHeaders() {
      return headers;
    }

    @Override
    public String toString() {
      return "HttpResponse{" + statusCode + " " + reasonPhrase + ", headers=" + headers + "}";
    }
  }
}
