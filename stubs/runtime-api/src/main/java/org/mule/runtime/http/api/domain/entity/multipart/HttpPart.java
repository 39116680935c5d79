/* Stand-in for the host runtime's API type HttpPart, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity.multipart;

/**
 * One part of a multipart body.
 */
public class HttpPart {

  private final String name;
  private final byte[] content;
  private final String contentType;

  public HttpPart(String name, byte[] content, String contentType) {
    this.name = name;
    this.content = content;
    this.contentType = contentType;
  }

  public String getName() {
    return name;
  }

  public byte[] getContent() {
    return content;
  }

  public String getContentType() {
    return contentType;
  }
}
