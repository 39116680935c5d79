/*
 * Runs a hand-written proxy on a plain ServerSocket, next to a WireMock target that listens on
 * both an HTTP port and an HTTPS port. An acceptor thread hands each proxy connection to its own
 * relay thread. The relay reads the opening request, records it in connects (and the HTTP head in
 * connectHead), connects to the target, answers with success and then pipes bytes both ways. Each
 * test builds a client that points at the proxy, sends GET /target and checks both the 200 and
 * what the proxy recorded.
 */
package org.mule.service.http.test.common.proxy;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.service.http.test.common.util.HttpResponseStatusMatcher.hasStatusCode;

import com.github.tomakehurst.wiremock.WireMockServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.proxy.AuthHeaderFactory;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.proxy.ProxyConfig.SocksProxyConfig;
import org.mule.runtime.http.api.client.proxy.SocksVersion;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.service.http.test.common.AbstractHttpServiceTestCase;
import org.mule.tck.junit5.DynamicPort;

/**
 * A client connects to its targets through a SOCKS proxy, with the configured SOCKS version, and to HTTPS targets through
 * an HTTP proxy's {@code CONNECT} tunnel.
 */
public class TunnelingProxyTestCase extends AbstractHttpServiceTestCase {

  @DynamicPort(systemProperty = "targetPort")
  Integer targetPort;
  @DynamicPort(systemProperty = "httpsTargetPort")
  Integer httpsTargetPort;

  /**
   * Written by relay threads and read by the test thread, one entry per proxied connection, such
   * as "V5 localhost:" followed by the target port.
   */
  private final List<String> connects = new CopyOnWriteArrayList<>();
  /**
   * Volatile so that the test thread sees the head a relay thread last wrote.
   */
  private volatile String connectHead;
  private WireMockServer targetServer;
  private ServerSocket proxyServer;
  private HttpClient client;

  public TunnelingProxyTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @BeforeEach
  void setUp() throws IOException {
    targetServer = new WireMockServer(wireMockConfig().port(targetPort).httpsPort(httpsTargetPort));
    targetServer.start();
    targetServer.stubFor(get(urlEqualTo("/target")).willReturn(aResponse().withStatus(200)));
    // Port 0 takes any free port, and the tests read it back with getLocalPort().
    proxyServer = new ServerSocket(0);
    Thread acceptor = new Thread(this::acceptProxyConnections);
    // A daemon thread, so an acceptor still blocked in accept cannot keep the JVM alive.
    acceptor.setDaemon(true);
    acceptor.start();
  }

  @AfterEach
  void tearDown() throws IOException {
    if (client != null) {
      client.stop();
    }
    proxyServer.close();
    targetServer.stop();
  }

  @ParameterizedTest
  @EnumSource(SocksVersion.class)
  void requestGoesThroughTheSocksProxy(SocksVersion version) throws Exception {
    client = service.getClientFactory()
        .create(new HttpClientConfiguration.Builder().setName("socks").setProxyConfig(socksProxy(version)).build());
    client.start();

    assertThat(client.sendAsync(HttpRequest.builder().uri("http://localhost:" + targetPort + "/target").build()).get(),
               hasStatusCode(200));
    // A one-item contains also means exactly one connection went through the proxy, and that the
    // SOCKS request carried the host name localhost.
    assertThat(connects, contains(version + " localhost:" + targetPort));
  }

  @Test
  void httpsRequestGoesThroughAConnectTunnel() throws Exception {
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("tunnel")
        .setTlsContextFactory(TlsContextFactory.builder().insecureTrustStore(true).build())
        .setProxyConfig(ProxyConfig.builder().host("localhost").port(proxyServer.getLocalPort()).nonProxyHosts("").build())
        .build());
    client.start();

    assertThat(client.sendAsync(HttpRequest.builder().uri("https://localhost:" + httpsTargetPort + "/target").build()).get(),
               hasStatusCode(200));
    // Only the CONNECT request line is seen by the relay; the TLS exchange then runs inside the
    // tunnel as opaque bytes.
    assertThat(connects, contains("CONNECT localhost:" + httpsTargetPort));
  }

  @Test
  void connectTunnelCarriesTheValueOfTheProxyAuthHeaderFactory() throws Exception {
    AuthHeaderFactory authHeaderFactory = mock(AuthHeaderFactory.class);
    // The stub answers only a null argument, so the header appears only if the service asks for it
    // with null.
    when(authHeaderFactory.generateHeader(null)).thenReturn(completedFuture("Custom token"));
    ProxyConfig proxyConfig = mock(ProxyConfig.class);
    when(proxyConfig.getHost()).thenReturn("localhost");
    when(proxyConfig.getPort()).thenReturn(proxyServer.getLocalPort());
    when(proxyConfig.getAuthHeaderFactory()).thenReturn(authHeaderFactory);
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("tunnel")
        .setTlsContextFactory(TlsContextFactory.builder().insecureTrustStore(true).build()).setProxyConfig(proxyConfig).build());
    client.start();

    assertThat(client.sendAsync(HttpRequest.builder().uri("https://localhost:" + httpsTargetPort + "/target").build()).get(),
               hasStatusCode(200));
    // The relay keeps the head exactly as received and the match is case-sensitive, so the header
    // name must arrive in lowercase with the factory's value unchanged.
    assertThat(connectHead, containsString("proxy-authorization: Custom token"));
  }

  private SocksProxyConfig socksProxy(SocksVersion version) {
    int port = proxyServer.getLocalPort();
    return new SocksProxyConfig() {

      @Override
      public SocksVersion getVersion() {
        return version;
      }

      @Override
      public String getHost() {
        return "localhost";
      }

      @Override
      public int getPort() {
        return port;
      }

      @Override
      public String getUsername() {
        // A user name and no password; the SOCKS4a path reads past the user id field, and the
        // SOCKS5 path answers the method list with "no authentication".
        return "user";
      }

      @Override
      public String getPassword() {
        return null;
      }

      @Override
      public String getNonProxyHosts() {
        return "";
      }

      @Override
      public AuthHeaderFactory getAuthHeaderFactory() {
        return null;
      }
    };
  }

  private void acceptProxyConnections() {
    while (!proxyServer.isClosed()) {
      try {
        // This blocks until a connection arrives or until tearDown closes the socket, whose
        // IOException ends the loop.
        Socket client = proxyServer.accept();
        // Each connection gets its own thread, so a long relay does not hold up later accepts.
        new Thread(() -> relay(client)).start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /**
   * Answers an HTTP CONNECT, a SOCKS4a or a SOCKS5 (no authentication) CONNECT to a host name, records it, then relays
   * the bytes both ways.
   */
  private void relay(Socket client) {
    // Both sockets are closed when the relay ends or fails.
    try (client; Socket target = new Socket()) {
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream out = client.getOutputStream();
      byte first = in.readByte();
      // The first byte is the SOCKS version, 4 or 5; anything else is taken as the "C" of an HTTP
      // CONNECT line, already read, so connectHead starts at "ONNECT".
      String version = first == 4 ? "V4" : first == 5 ? "V5" : "CONNECT";
      String host;
      int port;
      if (version.equals("CONNECT")) {
        connectHead = readText(in);
        // E.g. "ONNECT localhost:8443 HTTP/1.1..." gives the second word localhost:8443, hence
        // host localhost and port 8443.
        String[] authority = connectHead.split(" ")[1].split(":");
        host = authority[0];
        port = Integer.parseInt(authority[1]);
      } else if (version.equals("V4")) {
        // After the version come the command byte, a two-byte port, four address bytes that are
        // skipped (SOCKS4a carries the host by name), a null-ended user id and then the null-ended
        // host name.
        in.readByte();
        port = in.readUnsignedShort();
        in.readInt();
        readText(in);
        host = readText(in);
      } else {
        // The greeting's method count and methods are skipped and answered with 5,0, "no
        // authentication". Then the version, command, reserved and address-type bytes are skipped,
        // and the address is read as a length-prefixed host name followed by the port.
        in.readNBytes(in.readUnsignedByte());
        out.write(new byte[] {5, 0});
        in.readNBytes(4);
        host = new String(in.readNBytes(in.readUnsignedByte()), US_ASCII);
        port = in.readUnsignedShort();
      }
      connects.add(version + " " + host + ":" + port);
      // The target is connected before the success reply is sent, so a failed connect ends the
      // relay with no reply at all.
      target.connect(new InetSocketAddress(host, port));
      out.write(switch (version) {
        case "CONNECT" -> "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII);
        // 0x5A is the SOCKS4 grant; the SOCKS5 reply is version 5, success, a reserved byte, the
        // IPv4 address type and a zeroed bound address and port.
        case "V4" -> new byte[] {0, 0x5A, 0, 0, 0, 0, 0, 0};
        default -> new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
      });
      // One thread copies target to client while this one copies client to target; join keeps both
      // sockets open until the backward copy has ended too.
      Thread back = new Thread(() -> copy(target, client));
      back.start();
      copy(client, target);
      back.join();
    } catch (IOException | InterruptedException e) {
      // The connection ended
    }
  }

  /**
   * The text up to a zero byte, or up to the end of an HTTP head.
   */
  private static String readText(InputStream in) throws IOException {
    StringBuilder text = new StringBuilder();
    // Stops at the end of the stream or at a zero byte, which is consumed. The test runs before
    // the append, so after a head's closing "\r\n\r" the final "\n" is read but not kept, which
    // leaves the whole head consumed.
    for (int b = in.read(); b > 0 && !text.toString().endsWith("\r\n\r"); b = in.read()) {
      text.append((char) b);
    }
    return text.toString();
  }

  private static void copy(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      // Shutting down only the output passes the end of the stream on without closing the socket,
      // so the copy in the other direction can keep going.
      to.shutdownOutput();
    } catch (IOException e) {
      // The connection ended
    }
  }
}
