/* Stand-in for the host runtime's API type MethodRequestMatcher, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

import static java.util.Collections.unmodifiableSet;
import static java.util.Locale.ROOT;

import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Matches requests by method, ignoring case.
 */
public class MethodRequestMatcher {

  private static final MethodRequestMatcher ACCEPT_ALL = new MethodRequestMatcher(Set.of());

  private final Set<String> methods;

  private MethodRequestMatcher(Set<String> methods) {
    this.methods = methods;
  }

  /**
   * @return a matcher that accepts every method.
   */
  public static MethodRequestMatcher acceptAll() {
    return ACCEPT_ALL;
  }

  public static MethodRequestMatcherBuilder builder() {
    return new MethodRequestMatcherBuilder();
  }

  /**
   * @return the accepted methods in upper case; empty when every method is accepted.
   */
  public Set<String> getMethods() {
    return methods;
  }

  public boolean acceptsAll() {
    return methods.isEmpty();
  }

  public boolean matches(HttpRequest request) {
    return acceptsAll() || methods.contains(request.getMethod().toUpperCase(ROOT));
  }

  /**
   * Builds a {@link MethodRequestMatcher}; with no method added it accepts all.
   */
  public static class MethodRequestMatcherBuilder {

    private final Set<String> methods = new LinkedHashSet<>();

    MethodRequestMatcherBuilder() {}

    public MethodRequestMatcherBuilder add(String method) {
      methods.add(method.toUpperCase(ROOT));
      return this;
    }

    public MethodRequestMatcher build() {
      return methods.isEmpty() ? ACCEPT_ALL : new MethodRequestMatcher(unmodifiableSet(new LinkedHashSet<>(methods)));
    }
  }
}
