package org.mule.service.http.netty.impl.client.auth;

import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.netty.http.client.HttpClientResponse;

/**
 * Checks on the responses of requests that carry authentication.
 */
public final class AuthenticationHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationHandler.class);

  private AuthenticationHandler() {}

  /**
   * Warns when NTLM is configured but the server gave a final answer other than 401 before the handshake ended, which means it
   * never challenged for NTLM.
   */
  public static void warnIfNtlmConfiguredButNotChallenged(AuthenticationEngine engine, HttpClientResponse response, URI uri) {
    // Nothing for a request without authentication, for other schemes, or once the handshake is
    // over.
    if (engine == null || engine.getType() != NTLM || engine.hasFinished()) {
      return;
    }
    HttpResponseStatus status = response.status();
    // An interim 1xx is not an answer, and a 401 is left to the handshake.
    if (status.code() < 200 || status.code() == HttpResponseStatus.UNAUTHORIZED.code()) {
      return;
    }
    LOGGER.warn("NTLM is configured for {} but the server answered HTTP {} without an NTLM challenge; "
        + "the request was sent without NTLM credentials", hostAndPort(uri), status.code());
  }

  private static String hostAndPort(URI uri) {
    // -1 means the URI gives no port, so only the host is logged.
    return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
  }
}
