/* Stand-in for the host runtime's API type SocksVersion, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client.proxy;

/**
 * SOCKS protocol versions.
 */
public enum SocksVersion {
  V4, V5
}
