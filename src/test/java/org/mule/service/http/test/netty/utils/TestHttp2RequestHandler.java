/*
 * Answers every request, whatever its path or method, with status OK and the body "Test body",
 * built from a response type and a status callback from the same utils package.
 */
package org.mule.service.http.test.netty.utils;

import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.netty.impl.message.content.StringHttpEntity;

public class TestHttp2RequestHandler implements RequestHandler
{

   @Override
   public void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback)
   {
      // The response is handed straight to the callback, and the no-op status callback ignores the
      // result of the send.
      responseCallback.responseReady(new ResponseWithoutHeaders(OK, new StringHttpEntity("Test body")),
                                     new NoOpResponseStatusCallback());
   }
}
