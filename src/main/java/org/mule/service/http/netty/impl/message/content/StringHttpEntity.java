package org.mule.service.http.netty.impl.message.content;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;

/**
 * A body made of a string, in UTF-8.
 */
public class StringHttpEntity extends ByteArrayHttpEntity {

  public StringHttpEntity(String content) {
    // Always UTF-8, whatever the platform's default charset.
    super(content.getBytes(UTF_8));
  }
}
