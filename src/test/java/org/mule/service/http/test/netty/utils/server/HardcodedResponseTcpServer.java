package org.mule.service.http.test.netty.utils.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;

/**
 * A TCP server on the loopback interface that answers every HTTP request it reads with the same raw text, written as it
 * is given. It counts the connections that are open.
 */
public class HardcodedResponseTcpServer extends ExternalResource {

  /**
   * Content-Length 0 lets the client see where the response ends without the server closing the
   * connection.
   */
  private static final String DEFAULT_RESPONSE = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";

  private final int port;
  /**
   * Holds the connections open now, not all ever accepted: serve takes one off when its connection
   * ends.
   */
  private final AtomicInteger accepted = new AtomicInteger();
  private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

  /**
   * Set from the test thread and read by every connection thread, hence volatile.
   */
  private volatile String response = DEFAULT_RESPONSE;
  private volatile boolean closeOutputAfterResponse;
  private volatile Runnable onRequestReceived = () -> {
  };
  private ServerSocket serverSocket;
  private Thread acceptor;

  public HardcodedResponseTcpServer(int port) {
    this.port = port;
  }

  /**
   * @param response the raw response, status line, headers and body, with "\n" or "\r\n" line ends
   */
  public void setResponse(String response) {
    this.response = response;
  }

  /**
   * @param closeOutputAfterResponse whether the server shuts its output down once it has written the response
   */
  public void setCloseOutputAfterResponse(boolean closeOutputAfterResponse) {
    this.closeOutputAfterResponse = closeOutputAfterResponse;
  }

  /**
   * @param onRequestReceived run when a request has been read, before the response is written
   */
  public void setOnRequestReceived(Runnable onRequestReceived) {
    this.onRequestReceived = onRequestReceived;
  }

  /**
   * @return how many accepted connections are open.
   */
  public int acceptedCount() {
    return accepted.get();
  }

  @Override
  protected void before() throws IOException {
    // Listens on loopback only, with an accept backlog of 50.
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    acceptor = new Thread(this::acceptConnections, "hardcoded-response-server-" + port);
    // Daemon, so an acceptor left running cannot keep the JVM alive.
    acceptor.setDaemon(true);
    acceptor.start();
  }

  @Override
  protected void after() {
    // Closing the server socket first makes accept throw and ends the acceptor loop; closing the
    // open sockets then ends each connection thread's blocked read.
    closeQuietly(serverSocket);
    sockets.forEach(HardcodedResponseTcpServer::closeQuietly);
    try {
      // Waits at most 5 seconds for the acceptor to end.
      acceptor.join(5000);
    } catch (InterruptedException e) {
      // Keeps the interrupt visible to the caller.
      Thread.currentThread().interrupt();
    }
  }

  private void acceptConnections() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        // Counted before the connection thread starts, so acceptedCount already includes it when
        // accept returns.
        accepted.incrementAndGet();
        sockets.add(socket);
        Thread connection = new Thread(() -> serve(socket), "hardcoded-response-connection-" + port);
        connection.setDaemon(true);
        connection.start();
      } catch (IOException e) {
        // The server socket was closed
      }
    }
  }

  private void serve(Socket socket) {
    // The socket is closed however serve ends.
    try (socket) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      // Serves request after request on one connection until the peer closes it or a read fails.
      while (readRequest(in)) {
        onRequestReceived.run();
        // ISO-8859-1 turns each char up to 255 into one byte, so the text goes out byte for byte.
        out.write(response.getBytes(ISO_8859_1));
        out.flush();
        if (closeOutputAfterResponse) {
          // Half-closes: the client reads end of stream after the response, while this loop still
          // reads from the connection.
          socket.shutdownOutput();
        }
      }
    } catch (IOException e) {
      // The connection is gone
    } finally {
      // Runs on every exit, so the set and the count stay in step with the open connections.
      sockets.remove(socket);
      accepted.decrementAndGet();
    }
  }

  /**
   * Reads one request: its head and, when it declares a {@code Content-Length}, its body.
   *
   * @return {@code false} when the peer closed the connection before a whole request came.
   */
  private static boolean readRequest(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    // Number of characters of "\r\n\r\n" matched so far; the head ends when all 4 are seen. Lines
    // ended by a bare "\n" never end it.
    int matched = 0;
    while (matched < 4) {
      int read = in.read();
      if (read < 0) {
        return false;
      }
      head.write(read);
      if (read == '\n' && (matched == 1 || matched == 3)) {
        matched++;
      } else if (read == '\r' && (matched == 0 || matched == 2)) {
        matched++;
      } else {
        // A stray '\r' may start a new terminator, so "\r\r\n\r\n" still ends the head.
        matched = read == '\r' ? 1 : 0;
      }
    }
    long contentLength = 0;
    // Names match in any case; when Content-Length appears twice, the last one wins.
    for (String line : head.toString(ISO_8859_1).split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("content-length")) {
        contentLength = Long.parseLong(line.substring(colon + 1).trim());
      }
    }
    // Only Content-Length bodies are skipped; a request without one counts as having no body.
    // Throws EOFException if the connection ends first.
    in.skipNBytes(contentLength);
    return true;
  }

  private static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      // Closing anyway
    }
  }
}
