package org.mule.service.http.test.netty.utils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

/**
 * A raw TCP client that sends and receives text, to talk HTTP byte by byte.
 */
public class TcpTextClient implements AutoCloseable {

  private final Socket socket;
  private final InputStream input;
  private final OutputStream output;

  public TcpTextClient(String host, int port) throws IOException {
    socket = new Socket(host, port);
    input = socket.getInputStream();
    output = socket.getOutputStream();
  }

  public void setSoTimeout(int timeoutMillis) throws IOException {
    socket.setSoTimeout(timeoutMillis);
  }

  public void sendString(String text) throws IOException {
    // ISO-8859-1 maps each character up to 255 to the one byte of that value, so the text goes out
    // byte for byte.
    output.write(text.getBytes(ISO_8859_1));
    output.flush();
  }

  /**
   * Reads up to and including {@code delimiter}.
   *
   * @return the text read before the delimiter, or all the text read if the connection ended first
   */
  public String receiveUntil(String delimiter) throws IOException {
    StringBuilder received = new StringBuilder();
    int read;
    while ((read = input.read()) != -1) {
      // Each byte becomes the character of the same value, the reverse of sendString.
      received.append((char) read);
      // True once the text read ends with the delimiter. With "\r\n\r\n" it stops at the byte
      // ending the headers, leaving any body unread.
      if (received.length() >= delimiter.length()
          && received.lastIndexOf(delimiter) == received.length() - delimiter.length()) {
        return received.substring(0, received.length() - delimiter.length());
      }
    }
    return received.toString();
  }

  /**
   * @return the next {@code length} characters, or fewer if the connection ended first
   */
  public String receive(int length) throws IOException {
    StringBuilder received = new StringBuilder();
    int read;
    while (received.length() < length && (read = input.read()) != -1) {
      received.append((char) read);
    }
    return received.toString();
  }

  /**
   * @return the Content-Length in a block of response headers, or 0 without one
   */
  public static int getContentLength(String headers) {
    for (String line : headers.split("\r\n")) {
      int colon = line.indexOf(':');
      // A colon at index 0 means no name, so the line is skipped. The name matches ignoring case
      // and surrounding spaces.
      if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("content-length")) {
        // Only the first Content-Length line counts; a value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(line.substring(colon + 1).trim());
      }
    }
    return 0;
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
