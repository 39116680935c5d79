/* Stand-in for the host runtime's API type ByteArrayHttpEntity, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Optional;

/**
 * A body held as a byte array.
 */
public class ByteArrayHttpEntity implements HttpEntity {

  private final byte[] content;

  public ByteArrayHttpEntity(byte[] content) {
    this.content = content;
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(content);
  }

  @Override
  public byte[] getBytes() {
    return content;
  }

  @Override
  public Optional<Long> getLength() {
    return Optional.of((long) content.length);
  }
}
