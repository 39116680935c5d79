/* Stand-in for the host runtime's API type HttpProtocol, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain;

/**
 * HTTP protocol versions.
 */
public enum HttpProtocol {

  HTTP_1_0("HTTP/1.0"), HTTP_1_1("HTTP/1.1");

  private final String protocolName;

  HttpProtocol(String protocolName) {
    this.protocolName = protocolName;
  }

  /**
   * @return the name as written on the wire, e.g. "HTTP/1.1".
   */
  public String getProtocolName() {
    return protocolName;
  }
}
