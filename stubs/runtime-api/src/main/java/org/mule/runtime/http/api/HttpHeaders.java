/* Stand-in for the host runtime's API type HttpHeaders, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api;

/**
 * HTTP header constants.
 */
public final class HttpHeaders {

  private HttpHeaders() {
    // Holder of nested types
  }

  /**
   * Header names.
   */
  public static final class Names {

    public static final String AUTHORIZATION = "Authorization";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String COOKIE = "Cookie";
    public static final String LOCATION = "Location";
    public static final String SET_COOKIE = "Set-Cookie";

    private Names() {
      // Constants only
    }
  }
}
