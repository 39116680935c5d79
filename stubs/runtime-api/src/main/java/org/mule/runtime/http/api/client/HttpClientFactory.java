/* Stand-in for the host runtime's API type HttpClientFactory, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client;

/**
 * Creates {@link HttpClient}s.
 */
public interface HttpClientFactory {

  HttpClient create(HttpClientConfiguration configuration);
}
