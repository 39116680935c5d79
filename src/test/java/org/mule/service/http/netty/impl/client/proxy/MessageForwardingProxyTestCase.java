/*
 * Runs the base class's proxy scenarios over plain HTTP by passing false, so no TLS is set up.
 */
package org.mule.service.http.netty.impl.client.proxy;

import io.qameta.allure.Issue;

@Issue("W-16606326")
public class MessageForwardingProxyTestCase extends AbstractSimpleProxyTestCase {

  public MessageForwardingProxyTestCase() {
    super(false);
  }
}
