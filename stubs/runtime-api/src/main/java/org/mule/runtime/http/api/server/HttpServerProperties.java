/* Stand-in for the host runtime's API type HttpServerProperties, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

/**
 * Server settings read from system properties.
 */
public final class HttpServerProperties {

  /**
   * Whether header names keep their case instead of being lower-cased. Read from the system property
   * "mule.http.server.preserveHeaderCase" when this class loads; not final, so tests may change it.
   */
  public static boolean PRESERVE_HEADER_CASE = Boolean.getBoolean("mule.http.server.preserveHeaderCase");

  private HttpServerProperties() {
    // Constants only
  }
}
