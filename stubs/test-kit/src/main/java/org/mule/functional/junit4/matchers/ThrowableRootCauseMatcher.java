/* Stand-in for the host runtime's test kit type of this name: matches the deepest cause of an exception. */
package org.mule.functional.junit4.matchers;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Follows the causes of a {@link Throwable} to the deepest one and matches it.
 */
public class ThrowableRootCauseMatcher<T extends Throwable> extends TypeSafeMatcher<T> {

  private final Matcher<? super Throwable> matcher;

  private ThrowableRootCauseMatcher(Matcher<? super Throwable> matcher) {
    this.matcher = matcher;
  }

  public static <T extends Throwable> Matcher<T> hasRootCause(Matcher<? super Throwable> matcher) {
    return new ThrowableRootCauseMatcher<>(matcher);
  }

  @Override
  protected boolean matchesSafely(T throwable) {
    Throwable root = throwable;
    while (root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    return matcher.matches(root);
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("an exception whose root cause is ").appendDescriptionOf(matcher);
  }
}
