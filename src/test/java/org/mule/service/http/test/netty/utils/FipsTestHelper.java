package org.mule.service.http.test.netty.utils;

/**
 * What the tests need to know of the FIPS mode of the JVM they run in, and the key stores to use in it.
 */
public final class FipsTestHelper {

  private static final String FIPS_PROPERTY = "mule.security.model";
  private static final String FIPS_MODEL = "fips140-2";

  private FipsTestHelper() {}

  /**
   * @return whether the tests run in FIPS mode, as the {@value #FIPS_PROPERTY} system property says.
   */
  public static boolean isFipsActive() {
    return FIPS_MODEL.equals(System.getProperty(FIPS_PROPERTY));
  }

  /**
   * @return the classpath resource of the key store called {@code baseName}: its FIPS (PKCS12) variant in FIPS mode.
   */
  public static String keystorePath(String baseName) {
    return isFipsActive() ? baseName + "-fips.p12" : baseName;
  }

  /**
   * @return the type of the key stores: PKCS12 in FIPS mode, the JVM default otherwise.
   */
  public static String keystoreType() {
    return isFipsActive() ? "PKCS12" : java.security.KeyStore.getDefaultType();
  }
}
