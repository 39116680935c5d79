/* Stand-in for the host runtime's API type TlsContextFactoryBuilder, written for this project so its code compiles and runs: only the members this project calls. */
package org.mule.runtime.api.tls;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.mule.runtime.api.lifecycle.CreateException;

/**
 * Builds a {@link TlsContextFactory}. Store paths are looked up as class path resources first, then as file paths.
 */
public class TlsContextFactoryBuilder {

  private static final String INIT_ERROR = "Unable to initialise TLS configuration";

  private String keyStorePath;
  private String keyStorePassword;
  private String keyStoreType;
  private String keyAlias;
  private String keyPassword;
  private String trustStorePath;
  private String trustStorePassword;
  private boolean insecureTrustStore;
  private String enabledCipherSuites;
  private String enabledProtocols;

  TlsContextFactoryBuilder() {}

  public TlsContextFactoryBuilder keyStorePath(String keyStorePath) {
    this.keyStorePath = keyStorePath;
    return this;
  }

  public TlsContextFactoryBuilder keyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
    return this;
  }

  public TlsContextFactoryBuilder keyStoreType(String keyStoreType) {
    this.keyStoreType = keyStoreType;
    return this;
  }

  /**
   * @param keyAlias the only key entry of the key store to use
   */
  public TlsContextFactoryBuilder keyAlias(String keyAlias) {
    this.keyAlias = keyAlias;
    return this;
  }

  /**
   * @param keyPassword the password of the key entries; the key store password when not set
   */
  public TlsContextFactoryBuilder keyPassword(String keyPassword) {
    this.keyPassword = keyPassword;
    return this;
  }

  public TlsContextFactoryBuilder trustStorePath(String trustStorePath) {
    this.trustStorePath = trustStorePath;
    return this;
  }

  public TlsContextFactoryBuilder trustStorePassword(String trustStorePassword) {
    this.trustStorePassword = trustStorePassword;
    return this;
  }

  /**
   * @param insecureTrustStore {@code true} to trust every peer certificate
   */
  public TlsContextFactoryBuilder insecureTrustStore(boolean insecureTrustStore) {
    this.insecureTrustStore = insecureTrustStore;
    return this;
  }

  /**
   * @param enabledCipherSuites comma-separated cipher suite names
   */
  public TlsContextFactoryBuilder enabledCipherSuites(String enabledCipherSuites) {
    this.enabledCipherSuites = enabledCipherSuites;
    return this;
  }

  /**
   * @param enabledProtocols comma-separated protocol names
   */
  public TlsContextFactoryBuilder enabledProtocols(String enabledProtocols) {
    this.enabledProtocols = enabledProtocols;
    return this;
  }

  /**
   * Loads the configured stores.
   *
   * @throws CreateException with message "Unable to initialise TLS configuration" when a store can't be loaded (missing,
   *                         wrong password, missing alias...)
   */
  public TlsContextFactory build() throws CreateException {
    try {
      KeyManager[] keyManagers = keyStorePath == null ? null : loadKeyManagers();
      TrustManager[] trustManagers = loadTrustManagers();
      return new DefaultTlsContextFactory(keyManagers, trustManagers, split(enabledCipherSuites), split(enabledProtocols));
    } catch (GeneralSecurityException | IOException | RuntimeException e) {
      throw new CreateException(INIT_ERROR, e);
    }
  }

  private KeyManager[] loadKeyManagers() throws GeneralSecurityException, IOException {
    KeyStore keyStore = loadStore(keyStorePath, keyStoreType, keyStorePassword);
    char[] password = toChars(keyPassword != null ? keyPassword : keyStorePassword);
    if (keyAlias != null) {
      // Only the chosen entry is handed to the key manager.
      Key key = keyStore.getKey(keyAlias, password);
      Certificate[] chain = keyStore.getCertificateChain(keyAlias);
      if (key == null || chain == null) {
        throw new KeyStoreException("No key entry with alias '" + keyAlias + "' in key store " + keyStorePath);
      }
      KeyStore single = KeyStore.getInstance(KeyStore.getDefaultType());
      single.load(null, null);
      single.setKeyEntry(keyAlias, key, password, chain);
      keyStore = single;
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, password);
    return keyManagerFactory.getKeyManagers();
  }

  private TrustManager[] loadTrustManagers() throws GeneralSecurityException, IOException {
    KeyStore trustStore = null;
    if (trustStorePath != null) {
      // Loaded even when insecure, so a broken trust store configuration is still reported.
      trustStore = loadStore(trustStorePath, KeyStore.getDefaultType(), trustStorePassword);
    }
    if (insecureTrustStore) {
      return new TrustManager[] {new TrustAllManager()};
    }
    if (trustStore == null) {
      // The JVM defaults
      return null;
    }
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(trustStore);
    return trustManagerFactory.getTrustManagers();
  }

  private static KeyStore loadStore(String path, String type, String password) throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
    try (InputStream stream = open(path)) {
      store.load(stream, toChars(password));
    }
    return store;
  }

  private static InputStream open(String path) throws IOException {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    InputStream stream = contextClassLoader == null ? null : contextClassLoader.getResourceAsStream(path);
    if (stream == null) {
      stream = TlsContextFactoryBuilder.class.getClassLoader().getResourceAsStream(path);
    }
    if (stream == null) {
      try {
        stream = new FileInputStream(path);
      } catch (FileNotFoundException e) {
        throw new FileNotFoundException("Store '" + path + "' not found as class path resource or file");
      }
    }
    return stream;
  }

  private static char[] toChars(String password) {
    return password == null ? null : password.toCharArray();
  }

  private static String[] split(String commaSeparated) {
    if (commaSeparated == null) {
      return null;
    }
    return Arrays.stream(commaSeparated.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
  }

  private static final class DefaultTlsContextFactory implements TlsContextFactory {

    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;
    private final String[] enabledCipherSuites;
    private final String[] enabledProtocols;

    private DefaultTlsContextFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, String[] enabledCipherSuites,
                                     String[] enabledProtocols) {
      this.keyManagers = keyManagers;
      this.trustManagers = trustManagers;
      this.enabledCipherSuites = enabledCipherSuites;
      this.enabledProtocols = enabledProtocols;
    }

    @Override
    public String[] getEnabledCipherSuites() {
      return enabledCipherSuites == null ? null : enabledCipherSuites.clone();
    }

    @Override
    public String[] getEnabledProtocols() {
      return enabledProtocols == null ? null : enabledProtocols.clone();
    }

    @Override
    public SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers, trustManagers, null);
      return sslContext;
    }
  }

  /**
   * Accepts every certificate chain, with no host name check.
   */
  private static final class TrustAllManager extends X509ExtendedTrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
