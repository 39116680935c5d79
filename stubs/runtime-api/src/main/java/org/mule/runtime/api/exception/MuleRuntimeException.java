/* Stand-in for the host runtime's API type MuleRuntimeException, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.exception;

/**
 * Unchecked exception of the host runtime.
 */
public class MuleRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Wraps {@code cause}; the message is {@code cause.toString()}.
   */
  public MuleRuntimeException(Throwable cause) {
    super(cause);
  }

  public MuleRuntimeException(String message) {
    super(message);
  }

  public MuleRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
