/* Stand-in for the host runtime's API type InitialisationException, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.lifecycle;

/**
 * Checked exception thrown when an object can't be initialised.
 */
public class InitialisationException extends Exception {

  private static final long serialVersionUID = 1L;

  public InitialisationException(String message) {
    super(message);
  }

  public InitialisationException(String message, Throwable cause) {
    super(message, cause);
  }

  public InitialisationException(Throwable cause) {
    super(cause);
  }
}
