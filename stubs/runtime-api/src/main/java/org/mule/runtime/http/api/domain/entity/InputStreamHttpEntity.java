/* Stand-in for the host runtime's API type InputStreamHttpEntity, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * A streamed body read from an {@link InputStream}.
 */
public class InputStreamHttpEntity implements HttpEntity {

  private final InputStream content;
  private final Long length;

  /**
   * A body of unknown length.
   */
  public InputStreamHttpEntity(InputStream content) {
    this.content = content;
    this.length = null;
  }

  /**
   * A body of {@code length} bytes.
   */
  public InputStreamHttpEntity(InputStream content, long length) {
    this.content = content;
    this.length = length;
  }

  @Override
  public boolean isStreaming() {
    return true;
  }

  @Override
  public InputStream getContent() {
    return content;
  }

  /**
   * Reads the rest of the stream.
   */
  @Override
  public byte[] getBytes() throws IOException {
    return content.readAllBytes();
  }

  @Override
  public Optional<Long> getLength() {
    return Optional.ofNullable(length);
  }
}
