/* Stand-in for the host runtime's API type ResponseStatusCallback, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server.async;

/**
 * Told whether a response was sent.
 */
public interface ResponseStatusCallback {

  void responseSendFailure(Throwable throwable);

  void responseSendSuccessfully();
}
