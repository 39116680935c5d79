/*
 * Supplies, through the createSslContext override, a client-mode Netty TLS context built on a JDK
 * SSLContext whose randomness comes from BouncyCastle's DEFAULT SecureRandom.
 */
package org.mule.service.http.test.netty.utils.client;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A {@link TestSSLNettyClient} whose TLS randomness comes from the BouncyCastle provider.
 */
public class TestSSLNettyClientWithBouncyCastle extends TestSSLNettyClient {

  public TestSSLNettyClientWithBouncyCastle(String host, int port) {
    super(host, port, null);
  }

  @Override
  protected SslContext createSslContext() throws Exception {
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Passing the provider object itself means BouncyCastle need not be registered with
    // java.security.Security; if it offers no DEFAULT generator, the exception leaves
    // createSslContext.
    sslContext.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(),
                    SecureRandom.getInstance("DEFAULT", new BouncyCastleProvider()));
    return new JdkSslContext(sslContext, true, ClientAuth.NONE);
  }
}
