package org.mule.service.http.netty.impl.streaming;

import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.http.api.server.async.ResponseStatusCallback;

/**
 * Tells the handler's {@link ResponseStatusCallback} how the writing of a response ended: once, with its success or with
 * the first failure.
 */
public class StatusCallback {

  /**
   * Set by whichever of onSuccess or onFailure runs first. Every later call, from any thread, is
   * ignored, so the handler's callback is told at most once.
   */
  private final ResponseStatusCallback responseStatusCallback;
  private final AtomicBoolean finished = new AtomicBoolean();

  public StatusCallback(ResponseStatusCallback responseStatusCallback) {
    this.responseStatusCallback = responseStatusCallback;
  }

  public void onSuccess() {
    if (finished.compareAndSet(false, true)) {
      responseStatusCallback.responseSendSuccessfully();
    }
  }

  public void onFailure(Exception exception) {
    if (finished.compareAndSet(false, true)) {
      responseStatusCallback.responseSendFailure(exception);
    }
  }
}
