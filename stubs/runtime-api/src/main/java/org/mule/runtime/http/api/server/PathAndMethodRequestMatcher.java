/* Stand-in for the host runtime's API type PathAndMethodRequestMatcher, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.server;

import java.util.Objects;

/**
 * A request path pattern together with a {@link MethodRequestMatcher}. How the path is matched is up to the server.
 */
public class PathAndMethodRequestMatcher {

  private final String path;
  private final MethodRequestMatcher methodRequestMatcher;

  private PathAndMethodRequestMatcher(String path, MethodRequestMatcher methodRequestMatcher) {
    this.path = path;
    this.methodRequestMatcher = methodRequestMatcher;
  }

  public static PathAndMethodRequestMatcherBuilder builder() {
    return new PathAndMethodRequestMatcherBuilder();
  }

  public String getPath() {
    return path;
  }

  public MethodRequestMatcher getMethodRequestMatcher() {
    return methodRequestMatcher;
  }

  /**
   * Builds a {@link PathAndMethodRequestMatcher}; the path is required, the method matcher defaults to accepting all.
   */
  public static class PathAndMethodRequestMatcherBuilder {

    private String path;
    private MethodRequestMatcher methodRequestMatcher = MethodRequestMatcher.acceptAll();

    PathAndMethodRequestMatcherBuilder() {}

    public PathAndMethodRequestMatcherBuilder path(String path) {
      this.path = path;
      return this;
    }

    public PathAndMethodRequestMatcherBuilder methodRequestMatcher(MethodRequestMatcher methodRequestMatcher) {
      this.methodRequestMatcher = methodRequestMatcher;
      return this;
    }

    public PathAndMethodRequestMatcher build() {
      Objects.requireNonNull(path, "The path must be set");
      return new PathAndMethodRequestMatcher(path, methodRequestMatcher);
    }
  }
}
