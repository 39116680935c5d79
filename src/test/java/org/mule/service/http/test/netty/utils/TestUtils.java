package org.mule.service.http.test.netty.utils;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.tls.TlsContextFactory;

/**
 * Helpers of the server tests.
 */
public final class TestUtils {

  private TestUtils() {}

  /**
   * @return a server TLS context with the key of the {@code serverKeystore} resource.
   */
  public static SslContext createServerSslContext() throws NoSuchAlgorithmException, CreateException, KeyManagementException {
    TlsContextFactory tlsContextFactory = TlsContextFactory.builder()
        .keyStorePath("serverKeystore")
        .keyStorePassword("mulepassword")
        .keyAlias("muleserver")
        .keyPassword("mulepassword")
        .build();
    // false: the context works in server mode; ClientAuth.NONE asks clients for no certificate.
    return new JdkSslContext(tlsContextFactory.createSslContext(), false, ClientAuth.NONE);
  }

  /**
   * @return how many nanoseconds {@code block} took to run.
   */
  public static <E extends Exception> long measuringNanoseconds(ThrowingRunnable<E> block) throws E {
    // nanoTime is only meaningful as a difference like this one. If the block throws, no time is
    // returned and the exception passes through.
    long start = System.nanoTime();
    block.run();
    return System.nanoTime() - start;
  }

  /**
   * A block of code that may throw {@code E}.
   */
  @FunctionalInterface
  public interface ThrowingRunnable<E extends Exception> {

    void run() throws E;
  }
}
