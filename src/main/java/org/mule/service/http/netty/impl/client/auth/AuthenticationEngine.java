package org.mule.service.http.netty.impl.client.auth;

import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthentication.HttpNtlmAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;

/**
 * The authentication of one request: gives the {@code Authorization} header for each round of the handshake of the configured
 * scheme (Basic, Digest or NTLM), through the {@link NettyAuthHeaderFactory} of that scheme.
 */
public class AuthenticationEngine {

  private final HttpAuthenticationType type;
  private final NettyAuthHeaderFactory headerFactory;

  /**
   * @param authentication the credentials and scheme of the request.
   * @param method         the request method (Digest covers it).
   * @param uri            the request URI, absolute or as the request target (Digest covers its path and query).
   */
  public AuthenticationEngine(HttpAuthentication authentication, String method, String uri) {
    this.type = authentication.getType();
    // Fixed for the life of the engine; an unsupported type fails here, so every engine has a
    // factory.
    this.headerFactory = createHeaderFactory(authentication, method, uri);
  }

  private static NettyAuthHeaderFactory createHeaderFactory(HttpAuthentication authentication, String method, String uri) {
    String user = authentication.getUsername();
    String password = authentication.getPassword();
    switch (authentication.getType()) {
      case BASIC:
        return new BasicAuthHeaderFactory(authentication.isPreemptive(), user, password);
      case DIGEST:
        return new DigestAuthHeaderFactory(user, password, method, uri);
      case NTLM:
        // Null when the authentication is not the NTLM subtype.
        String domain = null;
        String workstation = null;
        if (authentication instanceof HttpNtlmAuthentication ntlm) {
          domain = ntlm.getDomain();
          workstation = ntlm.getWorkstation();
        }
        return new NtlmAuthHeaderFactory(domain, workstation, user, password);
      default:
        throw new IllegalArgumentException("Unsupported authentication type " + authentication.getType());
    }
  }

  public HttpAuthenticationType getType() {
    return type;
  }

  /**
   * @return whether the handshake is over, so a further 401 is the answer to give the caller.
   */
  public boolean hasFinished() {
    return headerFactory.hasFinished();
  }

  /**
   * @return whether all rounds of the handshake must go on the same connection.
   */
  public boolean requiresConnectionAffinity() {
    return headerFactory.requiresConnectionAffinity();
  }

  /**
   * @param wwwAuthenticate the server's challenge, or {@code null} for the request sent before any challenge.
   * @return the next {@code Authorization} value, or {@code null} for none.
   */
  public String getNextHeader(String wwwAuthenticate) throws Exception {
    return headerFactory.getNextHeader(wwwAuthenticate);
  }
}
