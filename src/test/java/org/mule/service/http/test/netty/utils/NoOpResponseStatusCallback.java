package org.mule.service.http.test.netty.utils;

import org.mule.runtime.http.api.server.async.ResponseStatusCallback;

/**
 * A {@link ResponseStatusCallback} that does nothing.
 */
public class NoOpResponseStatusCallback implements ResponseStatusCallback {

  /**
   * Failures are dropped, so a test using this callback never sees a send failure.
   */
  @Override
  public void responseSendFailure(Throwable throwable) {
    // Nothing to do
  }

  @Override
  public void responseSendSuccessfully() {
    // Nothing to do
  }
}
