/* Stand-in for the host runtime's test kit type of this name: matches what a function gives for the value. */
package org.mule.tck.junit4.matcher;

import java.util.function.Function;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

/**
 * Applies a function to the value on each evaluation and matches the result.
 */
public class FunctionExpressionMatcher<T, R> extends BaseMatcher<T> {

  private final Function<T, R> function;
  private final Matcher<R> matcher;

  private FunctionExpressionMatcher(Function<T, R> function, Matcher<R> matcher) {
    this.function = function;
    this.matcher = matcher;
  }

  public static <T, R> FunctionExpressionMatcher<T, R> expressionMatches(Function<T, R> function, Matcher<R> matcher) {
    return new FunctionExpressionMatcher<>(function, matcher);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean matches(Object actual) {
    return matcher.matches(function.apply((T) actual));
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("an expression whose value is ").appendDescriptionOf(matcher);
  }
}
