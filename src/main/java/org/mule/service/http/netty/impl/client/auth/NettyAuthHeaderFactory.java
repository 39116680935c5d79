package org.mule.service.http.netty.impl.client.auth;

/**
 * Common interface for Netty-based authentication header factories.
 *
 * <p>Each implementation computes the Authorization header for the next round of the
 * authentication handshake based on the WWW-Authenticate challenge value supplied by the caller.
 */
public interface NettyAuthHeaderFactory {

  /**
   * @return {@code true} if the authentication handshake has completed and the
   *         engine will not produce any further authentication headers.
   */
  boolean hasFinished();

  /**
   * Whether this authentication mechanism binds its state to a single connection, so that
   * all rounds of the handshake must travel on the same channel.
   *
   * @return {@code true} if the engine must drive the full auth handshake on one channel;
   *         {@code false} by default.
   */
  default boolean requiresConnectionAffinity() {
    // Only mechanisms that keep handshake state tied to one connection need to override this.
    // Returning false states no single-channel requirement, so callers may send successive rounds
    // without holding on to a particular channel.
    return false;
  }

  /**
   * Returns the value for the next {@code Authorization} header, or {@code null} for none.
   *
   * @param wwwAuthenticate the value of the most recent {@code WWW-Authenticate} header
   *        received from the server, or {@code null} if there is none.
   * @throws Exception if the underlying authentication machinery fails.
   */
  String getNextHeader(String wwwAuthenticate) throws Exception;
}
