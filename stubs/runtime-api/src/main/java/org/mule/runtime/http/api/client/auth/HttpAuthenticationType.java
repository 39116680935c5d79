/* Stand-in for the host runtime's API type HttpAuthenticationType, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client.auth;

/**
 * HTTP authentication schemes. The names equal the scheme tokens, ignoring case.
 */
public enum HttpAuthenticationType {
  BASIC, DIGEST, NTLM
}
