/*
 * Tests resolveProxyConfig, which builds an optional proxy configuration from JVM system
 * properties that junit-pioneer sets for each test alone. The cases show that http.proxyHost gives
 * nothing until a Mule or legacy enabling flag is set. They also cover how host, port and
 * non-proxy hosts are normalized and which credential properties take precedence. Finally, a port
 * outside the valid range is rejected with the offending text in the message.
 */
package org.mule.service.http.test.netty.impl.client.proxy;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.service.http.netty.impl.client.proxy.SystemPropertiesProxyConfigResolver.resolveProxyConfig;

import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.SetSystemProperty;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.service.http.test.common.AbstractHttpTestCase;

class SystemPropertiesProxyConfigResolverTestCase extends AbstractHttpTestCase {

  /**
   * Prefix of the legacy property names. It is only used joined to a suffix.
   */
  private static final String AHC = "com.ning.http.client.AsyncHttpClientConfig.";

  @Test
  @SetSystemProperty(key = "http.proxyHost", value = "proxy.local")
  void nothingUnlessEnabled() {
    // http.proxyHost is set, but neither enabling flag is, so the result is empty.
    assertThat(resolveProxyConfig("client").isPresent(), is(false));
  }

  @Test
  @SetSystemProperty(key = "mule.http.client.useProxyProperties", value = "true")
  @SetSystemProperty(key = "http.proxyHost", value = " proxy.local ")
  @SetSystemProperty(key = "http.nonProxyHosts", value = "a.local|*.b.local")
  @SetSystemProperty(key = "mule.http.client.proxy.username", value = "user")
  @SetSystemProperty(key = AHC + "proxy.password", value = "legacy")
  void enabledProxyWithDefaultPortAndCommaSeparatedNonProxyHosts() {
    ProxyConfig config = resolveProxyConfig("client").get();

    // The spaces around " proxy.local " are trimmed.
    assertThat(config.getHost(), is("proxy.local"));
    // No http.proxyPort is set, so port 80 is expected.
    assertThat(config.getPort(), is(80));
    // The pipe separators of http.nonProxyHosts come back as commas: "a.local|*.b.local" becomes
    // "a.local,*.b.local".
    assertThat(config.getNonProxyHosts(), is("a.local,*.b.local"));
    // A service credential property is set, so the legacy ones are not used, not even for the password.
    assertThat(config.getUsername(), is("user"));
    assertThat(config.getPassword(), is(nullValue()));
  }

  @Test
  @SetSystemProperty(key = AHC + "useProxyProperties", value = "true")
  @SetSystemProperty(key = "http.proxyHost", value = "proxy.local")
  @SetSystemProperty(key = "http.proxyPort", value = "3128")
  @SetSystemProperty(key = "mule.http.client.proxy.username", value = "user")
  @SetSystemProperty(key = AHC + "proxy.user", value = "legacyUser")
  void legacyFlagTakesTheLegacyCredentialsUnlessHandledElsewhere() {
    ProxyConfig config = resolveProxyConfig("client").get();

    assertThat(config.getPort(), is(3128));
    // With only the legacy flag set, the legacy user wins over the Mule username property.
    assertThat(config.getUsername(), is("legacyUser"));
    // With the boolean argument true, the same properties resolve to no proxy at all.
    assertThat(resolveProxyConfig("client", true).isPresent(), is(false));
  }

  @Test
  @SetSystemProperty(key = "mule.http.client.useProxyProperties", value = "true")
  @SetSystemProperty(key = "http.proxyHost", value = "proxy.local")
  @SetSystemProperty(key = "http.proxyPort", value = "70000")
  void portOutOfRangeIsRejected() {
    // 70000 is above 65535, the largest TCP port, and the message must quote the given text.
    IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> resolveProxyConfig("client"));
    assertThat(thrown.getMessage(), containsString("'70000'"));
  }
}
