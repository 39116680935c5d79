/*
 * Serves loopback endpoints that answer 401 with Basic, Digest or NTLM challenges until a request
 * carries the expected credentials. Every request goes through handler(), which records its body,
 * runs the endpoint and closes the exchange, sending a 500 on an exception if no status went out
 * yet. Digest nonces are one set shared by all connections, while NTLM keeps one pending challenge
 * per client address, so its handshake must stay on one connection.
 */
package org.mule.service.http.test.netty.utils.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JUnit rule running an HTTP server on a loopback port that asks for authentication, with the credentials
 * {@code testUsername} / {@code testPassword} (NTLM domain {@code ntlmDomain}), realm {@code Test}:
 * <ul>
 * <li>{@code /basic} and {@code /basic/}: Basic.</li>
 * <li>{@code /digest}: Digest with MD5 and qop auth.</li>
 * <li>{@code /ntlm}: an NTLM handshake (type 1, 2 and 3 messages) on one connection.</li>
 * <li>{@code /multi-auth}: Basic, challenging with Basic, NTLM and Digest together.</li>
 * </ul>
 * Authenticated requests get 200 with a fixed JSON body, the others 401 with the challenge. Connections are kept alive.
 */
public class AuthenticationTestServer extends ExternalResource {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationTestServer.class);

  private static final String USERNAME = "testUsername";
  private static final String PASSWORD = "testPassword";
  private static final String NTLM_DOMAIN = "ntlmDomain";
  private static final String REALM = "Test";
  private static final String AUTHORIZATION = "Authorization";
  private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
  private static final String NTLM = "NTLM";
  private static final byte[] OK_BODY = "{\"key1\":\"value1\",\"key2\":\"value2\"}".getBytes(UTF_8);
  /**
   * Matches one name=value pair of a Digest header: group 2 holds a quoted value with escapes left
   * as written, and group 3 an unquoted token up to whitespace or a comma, as in nc=00000001.
   */
  private static final Pattern DIGEST_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]*))");
  private static final SecureRandom RANDOM = new SecureRandom();

  private final int port;
  /**
   * Every nonce digestChallenge issued; none is ever removed, so a nonce stays accepted for the
   * server's lifetime.
   */
  private final Set<String> digestNonces = ConcurrentHashMap.newKeySet();
  // The NTLM challenge sent on each connection, by the client's address.
  private final Map<InetSocketAddress, Type2Message> ntlmChallenges = new ConcurrentHashMap<>();

  /**
   * Set by every request, 401s included, before its endpoint runs; volatile so the test thread
   * reads the latest value.
   */
  private volatile String requestBody;
  private HttpServer server;
  private ExecutorService executor;

  public AuthenticationTestServer(int port) {
    this.port = port;
  }

  /**
   * @return the body of the last request received.
   */
  public String getRequestBody() {
    return requestBody;
  }

  @Override
  protected void before() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/basic", handler(this::basic));
    server.createContext("/digest", handler(this::digest));
    server.createContext("/ntlm", handler(this::ntlm));
    server.createContext("/multi-auth", handler(this::multiAuth));
    // Exchanges run on pool threads, concurrently across connections, which is why the shared
    // state lives in concurrent collections.
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.start();
  }

  @Override
  protected void after() {
    server.stop(0);
    // stop(0) doesn't wait for running exchanges; shutdownNow then interrupts the threads still
    // handling them.
    executor.shutdownNow();
  }

  private interface Endpoint {

    void handle(HttpExchange exchange) throws Exception;
  }

  private HttpHandler handler(Endpoint endpoint) {
    return exchange -> {
      try (InputStream body = exchange.getRequestBody()) {
        requestBody = new String(body.readAllBytes(), UTF_8);
        endpoint.handle(exchange);
      } catch (Exception e) {
        LOGGER.error("Failed to answer {}", exchange.getRequestURI(), e);
        // getResponseCode stays -1 until headers are sent; once a status has gone out it can't
        // change, so the exchange is only closed.
        if (exchange.getResponseCode() == -1) {
          exchange.sendResponseHeaders(500, -1);
        }
      } finally {
        exchange.close();
      }
    };
  }

  private void basic(HttpExchange exchange) throws IOException {
    if (isValidBasic(exchange)) {
      sendOk(exchange);
    } else {
      sendUnauthorized(exchange, basicChallenge());
    }
  }

  private void multiAuth(HttpExchange exchange) throws IOException {
    if (isValidBasic(exchange)) {
      sendOk(exchange);
    } else {
      // Sent as three WWW-Authenticate headers in this order, though only Basic is accepted; each
      // 401 here also issues a new Digest nonce.
      sendUnauthorized(exchange, basicChallenge(), NTLM, digestChallenge());
    }
  }

  private void digest(HttpExchange exchange) throws Exception {
    if (isValidDigest(exchange)) {
      sendOk(exchange);
    } else {
      sendUnauthorized(exchange, digestChallenge());
    }
  }

  private void ntlm(HttpExchange exchange) throws Exception {
    // Address plus port identifies the connection, since each open connection has its own client
    // port.
    InetSocketAddress connection = exchange.getRemoteAddress();
    String authorization = exchange.getRequestHeaders().getFirst(AUTHORIZATION);
    if (authorization == null || !authorization.startsWith(NTLM + " ")) {
      // A request without NTLM credentials restarts the handshake, dropping any pending challenge.
      ntlmChallenges.remove(connection);
      sendUnauthorized(exchange, NTLM);
      return;
    }
    byte[] message = Base64.getDecoder().decode(authorization.substring(NTLM.length() + 1).trim());
    // After the 8-byte signature, byte 8 is the message type; messages of 8 bytes or fewer count
    // as type 0 and are refused below.
    int messageType = message.length > 8 ? message[8] : 0;
    if (messageType == 1) {
      Type1Message type1 = new Type1Message(message);
      // A fresh random server challenge, with flags derived from the client's type 1, stored so
      // the type 3 can be checked against it.
      byte[] challenge = new byte[8];
      RANDOM.nextBytes(challenge);
      Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(type1), challenge, null);
      ntlmChallenges.put(connection, type2);
      sendUnauthorized(exchange, NTLM + " " + Base64.getEncoder().encodeToString(type2.toByteArray()));
      return;
    }
    // A type 3 message is only valid on the connection that got the challenge.
    Type2Message type2 = ntlmChallenges.remove(connection);
    // The challenge is already removed, so each one is checked against a single message; another
    // try needs a new type 1.
    if (messageType == 3 && type2 != null && isValidType3(new Type3Message(message), type2)) {
      sendOk(exchange);
    } else {
      sendUnauthorized(exchange, NTLM);
    }
  }

  private static boolean isValidType3(Type3Message type3, Type2Message type2) {
    if (!USERNAME.equals(type3.getUser()) || !NTLM_DOMAIN.equalsIgnoreCase(type3.getDomain())) {
      return false;
    }
    byte[] lmResponse = type3.getLMResponse();
    // An LMv2 response is 24 bytes, a 16-byte HMAC followed by the client's 8-byte challenge;
    // reusing that challenge rebuilds the expected response for an exact comparison.
    if (lmResponse != null && lmResponse.length == 24) {
      byte[] clientChallenge = Arrays.copyOfRange(lmResponse, 16, 24);
      byte[] expectedLmV2 = Type3Message.getLMv2Response(type2, type3.getDomain(), type3.getUser(), PASSWORD, clientChallenge);
      if (Arrays.equals(lmResponse, expectedLmV2)) {
        return true;
      }
    }
    // Otherwise the NT response must equal the NTLMv1 one computed from the server challenge and
    // the password.
    return Arrays.equals(type3.getNTResponse(), Type3Message.getNTResponse(type2, PASSWORD));
  }

  private static boolean isValidBasic(HttpExchange exchange) {
    // Exact match against Basic dGVzdFVzZXJuYW1lOnRlc3RQYXNzd29yZA==, so a scheme in another case
    // or extra spaces fail.
    String expected = "Basic " + Base64.getEncoder().encodeToString((USERNAME + ":" + PASSWORD).getBytes(UTF_8));
    return expected.equals(exchange.getRequestHeaders().getFirst(AUTHORIZATION));
  }

  private boolean isValidDigest(HttpExchange exchange) throws NoSuchAlgorithmException {
    String authorization = exchange.getRequestHeaders().getFirst(AUTHORIZATION);
    if (authorization == null || !authorization.startsWith("Digest ")) {
      return false;
    }
    Map<String, String> params = new HashMap<>();
    Matcher matcher = DIGEST_PARAM.matcher(authorization.substring("Digest ".length()));
    while (matcher.find()) {
      // Names are lower-cased; a repeated name keeps its last value.
      params.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
    }
    String nonce = params.get("nonce");
    String uri = params.get("uri");
    // The uri must equal the request URI string, query included, and the nonce must be one this
    // server issued.
    if (!USERNAME.equals(params.get("username")) || !REALM.equals(params.get("realm"))
        || nonce == null || !digestNonces.contains(nonce)
        || !"auth".equals(params.get("qop")) || params.get("nc") == null || params.get("cnonce") == null
        || uri == null || !uri.equals(exchange.getRequestURI().toString())) {
      return false;
    }
    // RFC 2617 with qop=auth: response = MD5(HA1:nonce:nc:cnonce:auth:HA2), HA1 over user, realm
    // and password, HA2 over method and uri, all in lowercase hex.
    String ha1 = md5(USERNAME + ":" + REALM + ":" + PASSWORD);
    String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
    String expected = md5(ha1 + ":" + nonce + ":" + params.get("nc") + ":" + params.get("cnonce") + ":auth:" + ha2);
    return expected.equals(params.get("response"));
  }

  private static String basicChallenge() {
    return "Basic realm=\"" + REALM + "\"";
  }

  private String digestChallenge() {
    String nonce = randomHex();
    // Stored before sending so the client's reply can find it; the opaque value is never stored or
    // checked.
    digestNonces.add(nonce);
    return "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + randomHex() + "\"";
  }

  private static void sendOk(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, OK_BODY.length);
    exchange.getResponseBody().write(OK_BODY);
  }

  private static void sendUnauthorized(HttpExchange exchange, String... challenges) throws IOException {
    for (String challenge : challenges) {
      exchange.getResponseHeaders().add(WWW_AUTHENTICATE, challenge);
    }
    // Length -1 sends no body, leaving the kept-alive connection ready for the retry.
    exchange.sendResponseHeaders(401, -1);
  }

  private static String randomHex() {
    byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private static String md5(String value) throws NoSuchAlgorithmException {
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(UTF_8)));
  }
}
