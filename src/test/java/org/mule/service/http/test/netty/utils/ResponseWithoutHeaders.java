/*
 * Fixed HttpResponse whose status code and reason phrase both come from one HttpStatus constant
 * and whose entity is returned as given.
 */
package org.mule.service.http.test.netty.utils;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * A response with a status and a body, and no headers.
 */
public class ResponseWithoutHeaders implements HttpResponse {

  private final HttpStatus status;
  private final HttpEntity entity;

  public ResponseWithoutHeaders(HttpStatus status, HttpEntity entity) {
    this.status = status;
    this.entity = entity;
  }

  @Override
  public int getStatusCode() {
    return status.getStatusCode();
  }

  @Override
  public String getReasonPhrase() {
    return status.getReasonPhrase();
  }

  @Override
  public HttpEntity getEntity() {
    return entity;
  }

  @Override
  public String getHeaderValue(String headerName) {
    // Null for every name, which matches the empty header map below.
    return null;
  }

  @Override
  public MultiMap<String, String> getHeaders() {
    // A shared empty map, so each call returns no headers whatever the status or entity.
    return MultiMap.emptyMultiMap();
  }
}
