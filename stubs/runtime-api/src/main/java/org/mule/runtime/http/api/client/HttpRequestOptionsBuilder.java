/* Stand-in for the host runtime's API type HttpRequestOptionsBuilder, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client;

import org.mule.runtime.http.api.client.auth.HttpAuthentication;

/**
 * Builds {@link HttpRequestOptions}. Defaults: 60 s response timeout, redirects followed, body not always sent, no
 * authentication.
 */
public class HttpRequestOptionsBuilder {

  private int responseTimeout = 60000;
  private boolean followsRedirect = true;
  private boolean sendBodyAlways;
  private HttpAuthentication authentication;

  HttpRequestOptionsBuilder() {}

  /**
   * @param responseTimeout milliseconds to wait for the response; -1 for no limit
   */
  public HttpRequestOptionsBuilder responseTimeout(int responseTimeout) {
    this.responseTimeout = responseTimeout;
    return this;
  }

  public HttpRequestOptionsBuilder followsRedirect(boolean followsRedirect) {
    this.followsRedirect = followsRedirect;
    return this;
  }

  public HttpRequestOptionsBuilder sendBodyAlways(boolean sendBodyAlways) {
    this.sendBodyAlways = sendBodyAlways;
    return this;
  }

  public HttpRequestOptionsBuilder authentication(HttpAuthentication authentication) {
    this.authentication = authentication;
    return this;
  }

  public HttpRequestOptions build() {
    return new HttpRequestOptions(responseTimeout, followsRedirect, sendBodyAlways, authentication);
  }
}
