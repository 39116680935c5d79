/* Stand-in for the host runtime's API type HttpAuthentication, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client.auth;

/**
 * Credentials for authenticating a request, made with {@link #builder()}.
 */
public class HttpAuthentication {

  private final HttpAuthenticationType type;
  private final String username;
  private final String password;
  private final boolean preemptive;

  protected HttpAuthentication(HttpAuthenticationType type, String username, String password, boolean preemptive) {
    this.type = type;
    this.username = username;
    this.password = password;
    this.preemptive = preemptive;
  }

  public static HttpAuthenticationBuilder builder() {
    return new HttpAuthenticationBuilder();
  }

  public HttpAuthenticationType getType() {
    return type;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * @return whether credentials are sent with the first request, before any challenge.
   */
  public boolean isPreemptive() {
    return preemptive;
  }

  /**
   * Builds an {@link HttpAuthentication}; not preemptive unless set.
   */
  public static class HttpAuthenticationBuilder {

    protected HttpAuthenticationType type;
    protected String username;
    protected String password;
    protected boolean preemptive;

    HttpAuthenticationBuilder() {}

    public HttpAuthenticationBuilder type(HttpAuthenticationType type) {
      this.type = type;
      return this;
    }

    public HttpAuthenticationBuilder username(String username) {
      this.username = username;
      return this;
    }

    public HttpAuthenticationBuilder password(String password) {
      this.password = password;
      return this;
    }

    public HttpAuthenticationBuilder preemptive(boolean preemptive) {
      this.preemptive = preemptive;
      return this;
    }

    public HttpAuthentication build() {
      return new HttpAuthentication(type, username, password, preemptive);
    }
  }

  /**
   * Authentication that also carries an NTLM domain and workstation. The type given to its builder is kept as is.
   */
  public static class HttpNtlmAuthentication extends HttpAuthentication {

    private final String domain;
    private final String workstation;

    protected HttpNtlmAuthentication(HttpAuthenticationType type, String username, String password, boolean preemptive,
                                     String domain, String workstation) {
      super(type, username, password, preemptive);
      this.domain = domain;
      this.workstation = workstation;
    }

    public static HttpNtlmAuthenticationBuilder builder() {
      return new HttpNtlmAuthenticationBuilder();
    }

    public String getDomain() {
      return domain;
    }

    public String getWorkstation() {
      return workstation;
    }

    /**
     * Builds an {@link HttpNtlmAuthentication}; type NTLM unless set.
     */
    public static class HttpNtlmAuthenticationBuilder extends HttpAuthenticationBuilder {

      private String domain;
      private String workstation;

      HttpNtlmAuthenticationBuilder() {
        type = HttpAuthenticationType.NTLM;
      }

      @Override
      public HttpNtlmAuthenticationBuilder type(HttpAuthenticationType type) {
        super.type(type);
        return this;
      }

      @Override
      public HttpNtlmAuthenticationBuilder username(String username) {
        super.username(username);
        return this;
      }

      @Override
      public HttpNtlmAuthenticationBuilder password(String password) {
        super.password(password);
        return this;
      }

      public HttpNtlmAuthenticationBuilder domain(String domain) {
        this.domain = domain;
        return this;
      }

      public HttpNtlmAuthenticationBuilder workstation(String workstation) {
        this.workstation = workstation;
        return this;
      }

      @Override
      public HttpNtlmAuthentication build() {
        return new HttpNtlmAuthentication(type, username, password, preemptive, domain, workstation);
      }
    }
  }
}
