package org.mule.service.http.netty.impl.client.proxy;

import java.util.Optional;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a proxy configuration from JVM system properties: the JDK ones ({@code http.proxyHost}, {@code http.proxyPort}
 * and {@code http.nonProxyHosts}), together with the credential properties of the service and the deprecated
 * AsyncHttpClient ones.
 */
public final class SystemPropertiesProxyConfigResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(SystemPropertiesProxyConfigResolver.class);

  /**
   * When set to {@code true}, the service-wide proxy properties are used.
   */
  public static final String USE_PROXY_PROPERTIES = "mule.http.client.useProxyProperties";
  public static final String PROXY_USERNAME = "mule.http.client.proxy.username";
  public static final String PROXY_PASSWORD = "mule.http.client.proxy.password";

  public static final String PROXY_HOST = "http.proxyHost";
  public static final String PROXY_PORT = "http.proxyPort";
  public static final String NON_PROXY_HOSTS = "http.nonProxyHosts";

  private static final String AHC_PREFIX = "com.ning.http.client.AsyncHttpClientConfig.";
  public static final String AHC_USE_PROXY_PROPERTIES = AHC_PREFIX + "useProxyProperties";
  public static final String AHC_PROXY_USER = AHC_PREFIX + "proxy.user";
  public static final String AHC_PROXY_PASSWORD = AHC_PREFIX + "proxy.password";

  private static final String DEFAULT_PROXY_PORT = "80";
  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  private SystemPropertiesProxyConfigResolver() {
    // Nothing to do
  }

  /**
   * Same as {@link #resolveProxyConfig(String, boolean)} with the legacy flag not handled elsewhere.
   *
   * @param clientName the name of the client, to be used within log messages
   * @return the resolved proxy configuration, or an empty {@link Optional} when the properties were not enabled, or when they
   *         were enabled but the proxy host was not defined.
   */
  public static Optional<ProxyConfig> resolveProxyConfig(String clientName) {
    return resolveProxyConfig(clientName, false);
  }

  /**
   * Resolves the proxy configuration from the system properties, with fallback to the legacy ones.
   * <p>
   * The properties are read when enabled through {@link #USE_PROXY_PROPERTIES}. When enabled only through the deprecated
   * {@link #AHC_USE_PROXY_PROPERTIES}, they are read only if {@code legacyFlagHandledByAhc} is {@code false}, and the
   * deprecated credential properties are used.
   *
   * @param clientName             the name of the client, to be used within log messages
   * @param legacyFlagHandledByAhc whether the {@link #AHC_USE_PROXY_PROPERTIES} flag is already handled elsewhere
   * @return the resolved proxy configuration, or an empty {@link Optional} when the properties were not enabled, when the
   *         proxy host was not defined, or when the legacy flag is handled elsewhere.
   */
  public static Optional<ProxyConfig> resolveProxyConfig(String clientName, boolean legacyFlagHandledByAhc) {
    // Boolean.getBoolean is true only for the value "true", in any case. An absent or other value
    // counts as disabled.
    boolean enabled = Boolean.getBoolean(USE_PROXY_PROPERTIES);
    if (!enabled && !Boolean.getBoolean(AHC_USE_PROXY_PROPERTIES)) {
      return Optional.empty();
    }

    String host = System.getProperty(PROXY_HOST);
    // A blank host disables the lookup even when it is enabled. Checking this first means the
    // deprecation warning is logged only when a host is set.
    if (isBlank(host)) {
      return Optional.empty();
    }
    if (!enabled) {
      LOGGER.warn("HTTP client '{}': '{}' is deprecated, use '{}' instead", clientName, AHC_USE_PROXY_PROPERTIES,
                  USE_PROXY_PROPERTIES);
      // The warning is still logged before returning empty when the legacy flag is handled
      // elsewhere.
      if (legacyFlagHandledByAhc) {
        return Optional.empty();
      }
    }
    // The port defaults to 80. A bad value throws instead of falling back, for example "0",
    // "70000" or "abc". " 8080 " is accepted because it is trimmed.
    int port = parsePort(System.getProperty(PROXY_PORT, DEFAULT_PROXY_PORT));

    String username = System.getProperty(PROXY_USERNAME);
    String password = System.getProperty(PROXY_PASSWORD);

    // When enabled only through the legacy flag, the AsyncHttpClient credential properties are used. Otherwise they are only
    // used when none of the explicit credential properties were defined.
    if (!enabled) {
      // With only the legacy flag set, the service credential properties are ignored even if they
      // are set.
      username = System.getProperty(AHC_PROXY_USER);
      password = System.getProperty(AHC_PROXY_PASSWORD);
    } else if (username == null && password == null
        && (System.getProperty(AHC_PROXY_USER) != null || System.getProperty(AHC_PROXY_PASSWORD) != null)) {
      // The legacy credentials are used only when both service properties are absent. A lone
      // username blocks the fallback for the password too.
      LOGGER.warn("HTTP client '{}': '{}' and '{}' are deprecated, use '{}' and '{}' instead",
                  clientName, AHC_PROXY_USER, AHC_PROXY_PASSWORD, PROXY_USERNAME, PROXY_PASSWORD);
      username = System.getProperty(AHC_PROXY_USER);
      password = System.getProperty(AHC_PROXY_PASSWORD);
    }

    // The JDK uses a pipe-separated list of hosts, while the canonical proxy config is a comma-separated one.
    String nonProxyHosts = toNonProxyHostsList(System.getProperty(NON_PROXY_HOSTS));

    LOGGER.info("HTTP client '{}' has no proxy configured, using proxy {}:{} (nonProxyHosts: {}) from system properties",
                clientName, host, port, nonProxyHosts);

    // Only the host is trimmed. The username, password and nonProxyHosts may be null and are
    // passed as they are.
    return Optional.of(ProxyConfig.builder()
        .host(host.trim())
        .port(port)
        .username(username)
        .password(password)
        .nonProxyHosts(nonProxyHosts)
        .build());
  }

  private static int parsePort(String value) {
    int port;
    try {
      // The value is never null here, because the property lookup has a default.
      port = Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw invalidPort(value, e);
    }
    if (port < MIN_PORT || port > MAX_PORT) {
      throw invalidPort(value, null);
    }
    return port;
  }

  private static IllegalArgumentException invalidPort(String value, Throwable cause) {
    return new IllegalArgumentException(String.format("Invalid value '%s' for system property '%s', it must be a port number between %d and %d",
                                                      value, PROXY_PORT, MIN_PORT, MAX_PORT),
                                        cause);
  }

  private static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

  private static String toNonProxyHostsList(String nonProxyHosts) {
    // For example "a|b|c" becomes "a,b,c". An absent property stays null.
    return nonProxyHosts == null ? null : nonProxyHosts.replace('|', ',');
  }
}
