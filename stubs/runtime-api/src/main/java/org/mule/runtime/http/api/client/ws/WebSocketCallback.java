/* Stand-in for the host runtime's API type WebSocketCallback, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.client.ws;

/**
 * Receives the events of a WebSocket. No events are used by this project.
 */
public interface WebSocketCallback {
}
