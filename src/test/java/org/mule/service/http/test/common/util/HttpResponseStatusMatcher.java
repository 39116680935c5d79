/*
 * Hamcrest matcher, created through hasStatusCode, that compares only a response's status code.
 * TypeSafeMatcher rejects null and non-HttpResponse values before matchesSafely runs, and the
 * mismatch text reports the actual code.
 */
package org.mule.service.http.test.common.util;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Matches an {@link HttpResponse} by its status code.
 */
public final class HttpResponseStatusMatcher extends TypeSafeMatcher<HttpResponse> {

  private final int statusCode;

  private HttpResponseStatusMatcher(int statusCode) {
    this.statusCode = statusCode;
  }

  public static Matcher<HttpResponse> hasStatusCode(int statusCode) {
    return new HttpResponseStatusMatcher(statusCode);
  }

  @Override
  protected boolean matchesSafely(HttpResponse response) {
    // For example, hasStatusCode(404) against a 200 response fails and reports "its status code
    // was <200>".
    return response.getStatusCode() == statusCode;
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("a response with status code ").appendValue(statusCode);
  }

  @Override
  protected void describeMismatchSafely(HttpResponse response, Description mismatchDescription) {
    mismatchDescription.appendText("its status code was ").appendValue(response.getStatusCode());
  }
}
