/* Stand-in for the host runtime's API type CreateException, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.lifecycle;

/**
 * Checked exception thrown when an object can't be created.
 */
public class CreateException extends Exception {

  private static final long serialVersionUID = 1L;

  public CreateException(String message, Throwable cause) {
    super(message, cause);
  }
}
