/* Stand-in for the host runtime's API type HttpRequestOptions, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client;

import org.mule.runtime.http.api.client.auth.HttpAuthentication;

/**
 * Per-request options of an {@link HttpClient}, made with {@link #builder()}.
 */
public class HttpRequestOptions {

  private final int responseTimeout;
  private final boolean followsRedirect;
  private final boolean sendBodyAlways;
  private final HttpAuthentication authentication;

  HttpRequestOptions(int responseTimeout, boolean followsRedirect, boolean sendBodyAlways, HttpAuthentication authentication) {
    this.responseTimeout = responseTimeout;
    this.followsRedirect = followsRedirect;
    this.sendBodyAlways = sendBodyAlways;
    this.authentication = authentication;
  }

  public static HttpRequestOptionsBuilder builder() {
    return new HttpRequestOptionsBuilder();
  }

  /**
   * @return how long to wait for the response, in milliseconds; -1 for no limit.
   */
  public int getResponseTimeout() {
    return responseTimeout;
  }

  /**
   * @return whether redirect responses are followed.
   */
  public boolean isFollowsRedirect() {
    return followsRedirect;
  }

  /**
   * @return whether the body is sent again when a redirect would otherwise drop it.
   */
  public boolean isSendBodyAlways() {
    return sendBodyAlways;
  }

  /**
   * @return the authentication to use, or {@code null} for none.
   */
  public HttpAuthentication getAuthentication() {
    return authentication;
  }
}
