package org.mule.service.http.netty.impl.client.auth;

import java.util.Base64;

import org.mule.service.http.netty.impl.client.auth.ntlm.NtlmMessageFactory;

/**
 * Gives the {@code Authorization} headers of an NTLM handshake: nothing before the first challenge, the type 1 message on the
 * bare {@code NTLM} challenge, and the type 3 message from the server's type 2. The handshake must stay on one connection.
 */
public class NtlmAuthHeaderFactory implements NettyAuthHeaderFactory {

  private static final String SCHEME = "NTLM";

  private final NtlmMessageFactory messageFactory;

  private boolean type1Sent;
  private boolean finished;

  public NtlmAuthHeaderFactory(String domain, String workstation, String user, String password) {
    this.messageFactory = new NtlmMessageFactory(domain, workstation, user, password);
  }

  @Override
  public boolean hasFinished() {
    return finished;
  }

  @Override
  public boolean requiresConnectionAffinity() {
    return true;
  }

  @Override
  public String getNextHeader(String wwwAuthenticate) throws Exception {
    if (wwwAuthenticate == null && !type1Sent) {
      // The request sent before any challenge goes without credentials.
      return null;
    }
    String token = challengeToken(wwwAuthenticate);
    // Any challenge without a token, even one of another scheme, gets the type 1 message the first
    // time.
    if (!type1Sent && token == null) {
      type1Sent = true;
      return header(messageFactory.createType1Message());
    }
    // Either the answer to the type 2, or a challenge that cannot go on: the handshake ends here.
    finished = true;
    // A challenge without a token after the type 1 ends the handshake with no header.
    if (token == null) {
      return null;
    }
    // A token that is not valid Base64 makes decode throw IllegalArgumentException.
    return header(messageFactory.createType3Message(Base64.getDecoder().decode(token)));
  }

  private static String challengeToken(String wwwAuthenticate) {
    if (wwwAuthenticate == null || !wwwAuthenticate.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
      return null;
    }
    // "NTLM <token>" gives the token; a bare "NTLM" gives null.
    String token = wwwAuthenticate.substring(SCHEME.length()).trim();
    return token.isEmpty() ? null : token;
  }

  private static String header(byte[] message) {
    return SCHEME + " " + Base64.getEncoder().encodeToString(message);
  }
}
