/* Stand-in for the host runtime's API type HttpResponse, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * An HTTP response, made with {@link #builder()} or received by a client.
 */
public interface HttpResponse {

  static HttpResponseBuilder builder() {
    return new HttpResponseBuilder();
  }

  int getStatusCode();

  String getReasonPhrase();

  HttpEntity getEntity();

  /**
   * @return the first value of the header, or {@code null} if absent.
   */
  String getHeaderValue(String headerName);

  /**
   * @return the headers; names are looked up ignoring case.
   */
  MultiMap<String, String> getHeaders();
}
