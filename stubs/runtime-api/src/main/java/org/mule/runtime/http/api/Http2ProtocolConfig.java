/* Stand-in for the host runtime's API type Http2ProtocolConfig, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api;

/**
 * Whether HTTP/2 is enabled on a server or client.
 */
public class Http2ProtocolConfig {

  private final boolean enabled;

  public Http2ProtocolConfig(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
