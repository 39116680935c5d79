/* Stand-in for the host runtime's API type HttpProtocol, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain;

/**
 * HTTP protocol versions.
 */
public enum HttpProtocol {

  HTTP_1_0, HTTP_1_1, HTTP_2
}
