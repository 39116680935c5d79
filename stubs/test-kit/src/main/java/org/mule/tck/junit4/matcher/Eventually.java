/* Stand-in for the host runtime's test kit type of this name: a matcher that waits for another one. */
package org.mule.tck.junit4.matcher;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

/**
 * Evaluates the wrapped matcher on the same value again and again until it matches, or fails after a timeout.
 */
public class Eventually<T> extends BaseMatcher<T> {

  private static final long TIMEOUT_MILLIS = 10000;
  private static final long POLL_DELAY_MILLIS = 50;

  private final Matcher<T> matcher;

  private Eventually(Matcher<T> matcher) {
    this.matcher = matcher;
  }

  public static <T> Eventually<T> eventually(Matcher<T> matcher) {
    return new Eventually<>(matcher);
  }

  @Override
  public boolean matches(Object actual) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (!matcher.matches(actual)) {
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      try {
        Thread.sleep(POLL_DELAY_MILLIS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("eventually ").appendDescriptionOf(matcher);
  }

  @Override
  public void describeMismatch(Object item, Description description) {
    matcher.describeMismatch(item, description);
  }
}
