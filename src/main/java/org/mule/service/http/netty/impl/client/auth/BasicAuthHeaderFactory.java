package org.mule.service.http.netty.impl.client.auth;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Base64;

/**
 * Gives the {@code Authorization} header of HTTP Basic authentication: with the first request when preemptive, otherwise as the
 * answer to the first challenge. It gives one header in all.
 */
public class BasicAuthHeaderFactory implements NettyAuthHeaderFactory {

  private final boolean preemptive;
  private final String user;
  private final String password;

  private boolean challenged;
  private boolean finished;

  public BasicAuthHeaderFactory(boolean preemptive, String user, String password) {
    this.preemptive = preemptive;
    this.user = user;
    this.password = password;
  }

  @Override
  public boolean hasFinished() {
    return finished;
  }

  @Override
  public String getNextHeader(String wwwAuthenticate) {
    // Not preemptive: the first call gives nothing and the second the credentials. Preemptive: the
    // first call gives them.
    if (!preemptive && !challenged) {
      // The first call is for the request sent before any challenge.
      challenged = true;
      return null;
    }
    // Any later call gives the same header again.
    finished = true;
    return header(user, password);
  }

  /**
   * @return the Basic credentials of {@code user} and {@code password}, as an {@code Authorization} or
   *         {@code Proxy-Authorization} value.
   */
  public static String header(String user, String password) {
    // Example: user "a", password "b" gives "Basic YTpi".
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
  }
}
