/*
 * Answers a server's Digest challenge with the matching Authorization value. The constructor
 * reduces the URI to the request target once. getNextHeader returns null for the unchallenged
 * first request. Given a challenge, it parses the parameters, hashes the credentials (HA1) and the
 * method with the target (HA2), and joins them into the response hash. The finished flag is the
 * only state that changes between calls.
 */
package org.mule.service.http.netty.impl.client.auth;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives the {@code Authorization} header of HTTP Digest authentication (RFC 7616 with MD5, and the RFC 2069 form when the
 * challenge offers no qop) as the answer to the server's {@code Digest} challenge. Nothing is sent before the challenge, and it
 * answers one challenge in all.
 */
public class DigestAuthHeaderFactory implements NettyAuthHeaderFactory {

  /**
   * One name=value pair: group 1 is the name, group 2 a quoted value that may hold backslash
   * escapes, and group 3 a bare token up to whitespace or a comma.
   */
  private static final Pattern PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]*))");
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String user;
  private final String password;
  private final String method;
  private final String digestUri;

  private boolean finished;

  /**
   * @param method the request method.
   * @param uri    the request URI, absolute or as the request target; its path and query are what the response covers.
   */
  public DigestAuthHeaderFactory(String user, String password, String method, String uri) {
    this.user = user;
    this.password = password;
    this.method = method;
    this.digestUri = requestTarget(uri);
  }

  @Override
  public boolean hasFinished() {
    return finished;
  }

  @Override
  public String getNextHeader(String wwwAuthenticate) throws NoSuchAlgorithmException {
    // Leaves finished unset, so the next call with a challenge is still answered.
    if (wwwAuthenticate == null && !finished) {
      // The request sent before any challenge goes without credentials.
      return null;
    }
    // Set before the scheme check, so a non-Digest challenge also ends the handshake with no
    // header.
    finished = true;
    if (wwwAuthenticate == null || !wwwAuthenticate.regionMatches(true, 0, "Digest", 0, "Digest".length())) {
      return null;
    }

    Map<String, String> params = parseParams(wwwAuthenticate.substring("Digest".length()));
    String realm = params.getOrDefault("realm", "");
    String nonce = params.getOrDefault("nonce", "");
    String opaque = params.get("opaque");
    String qop = params.get("qop");
    // Accepts auth as a whole word not followed by a hyphen: "auth,auth-int" matches, while
    // "auth-int" alone falls back to the form without qop.
    boolean qopAuth = qop != null && qop.matches("(?i).*\\bauth\\b(?!-).*");

    String ha1 = md5(user + ":" + realm + ":" + password);
    String ha2 = md5(method + ":" + digestUri);

    StringBuilder header = new StringBuilder("Digest username=\"").append(quote(user))
        .append("\", realm=\"").append(quote(realm))
        .append("\", nonce=\"").append(quote(nonce))
        .append("\", uri=\"").append(quote(digestUri)).append('"');
    if (qopAuth) {
      // Each challenge gets one answer here, so the nonce count is always the first, 00000001.
      String nc = "00000001";
      byte[] cnonceBytes = new byte[16];
      RANDOM.nextBytes(cnonceBytes);
      String cnonce = HexFormat.of().formatHex(cnonceBytes);
      // response = MD5(HA1:nonce:nc:cnonce:auth:HA2).
      String response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
      header.append(", qop=auth, nc=").append(nc)
          .append(", cnonce=\"").append(cnonce)
          .append("\", response=\"").append(response).append('"');
    } else {
      // Without qop, response = MD5(HA1:nonce:HA2).
      header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
    }
    header.append(", algorithm=MD5");
    if (opaque != null) {
      header.append(", opaque=\"").append(quote(opaque)).append('"');
    }
    return header.toString();
  }

  private static Map<String, String> parseParams(String params) {
    Map<String, String> result = new HashMap<>();
    Matcher matcher = PARAM.matcher(params);
    while (matcher.find()) {
      // Quoted values lose their escapes, so realm="a\"b" gives a"b.
      String value = matcher.group(2) != null ? matcher.group(2).replaceAll("\\\\(.)", "$1") : matcher.group(3);
      // Names are compared case-insensitively, and the first occurrence of a repeated name wins.
      result.putIfAbsent(matcher.group(1).toLowerCase(), value);
    }
    return result;
  }

  private static String requestTarget(String uri) {
    URI parsed = URI.create(uri);
    if (!parsed.isAbsolute()) {
      return uri;
    }
    String path = parsed.getRawPath() == null || parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
    return parsed.getRawQuery() == null ? path : path + "?" + parsed.getRawQuery();
  }

  private static String quote(String value) {
    // Backslashes go first, so that the ones added before quotes are not doubled.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static String md5(String value) throws NoSuchAlgorithmException {
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(UTF_8)));
  }
}
