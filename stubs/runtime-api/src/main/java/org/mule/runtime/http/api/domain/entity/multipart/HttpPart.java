/* Stand-in for the host runtime's API type HttpPart, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.http.api.domain.entity.multipart;

/**
 * One part of a multipart body.
 */
public class HttpPart {

}
