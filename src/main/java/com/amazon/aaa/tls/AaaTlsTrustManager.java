package com.amazon.aaa.tls;

import com.amazon.aaa.tls.certificate.AAAIdentityCertificatePropertiesImpl;
import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKS;
import com.amazon.aaa.tls.internal.AaaTlsTrustStoreFactory;
import com.amazon.aaa.tls.internal.util.ExceptionUtil;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Extend of {@link TrustManager} for AaaTls. A user who does not use the
 * {@link SSLContext} from {@link AaaTlsSslContextFactory} should use this class
 * for AaaTls.
 *
 */
public class AaaTlsTrustManager extends X509ExtendedTrustManager {

  private final String targetServiceName;
  private final X509ExtendedTrustManager delegate;

  /**
   * Builder to enable passing a custom {@link KeyStore} without writing back to
   * disk
   *
   */
  public static class Builder {
    private final String targetServiceName;
    private AaaTlsCertificatePathProviderJKS pathProvider;
    private KeyStore keyStore;

    /**
     * Construct a builder with the target service name
     * 
     * @param targetServiceName
     *          The name of the service the {@link AaaTlsTrustManager} will be
     *          used for
     * @see AaaTlsCertificatePathProviderJKS
     */
    public Builder(String targetServiceName) {
      this.targetServiceName = targetServiceName;
    }

    /**
     * Set the {@link KeyStore} used for AaaTls
     * 
     * @param keyStore
     *          the {@link KeyStore} used for this {@link AaaTlsTrustManager}
     * @return This builder
     */
    public Builder withKeyStore(KeyStore keyStore) {
      this.keyStore = keyStore;
      return this;
    }

    /**
     * Set the location of the {@link KeyStore} used for AaaTls
     * 
     * @param pathProvider
     *          location of the {@link KeyStore} used for this
     *          {@link AaaTlsTrustManager}
     * @return This builder
     */
    public Builder withPathProvider(AaaTlsCertificatePathProviderJKS pathProvider) {
      this.pathProvider = pathProvider;
      return this;
    }

    /**
     * Build the {@link AaaTlsTrustManager}
     * 
     * @return X509TrustManager
     */
    public X509TrustManager build() {
      // Precedence: an explicit KeyStore wins over a path provider, which wins over the default
      // trust store.
      if (keyStore != null) {
        return new AaaTlsTrustManager(targetServiceName, keyStore);
      }

      if (pathProvider != null) {
        return new AaaTlsTrustManager(targetServiceName, pathProvider);
      }

      return new AaaTlsTrustManager(targetServiceName);
    }
  }

  private final X509ExtendedTrustManager constructDelegate(KeyStore keyStore) {
    TrustManagerFactory factory = ExceptionUtil.e2rte(() -> TrustManagerFactory.getInstance("SunX509"));

    ExceptionUtil.e2rte(() -> factory.init(keyStore));

    // Takes the first X509TrustManager and casts it to the extended type; get() throws
    // NoSuchElementException if the factory returns none.
    return (X509ExtendedTrustManager) Arrays.stream(factory.getTrustManagers())
        .filter(tm -> tm instanceof X509TrustManager)
        .findFirst()
        .get();
  }

  /**
   * Default constructor for {@link AaaTlsTrustManager} using certificate files
   * from disk
   */
  public AaaTlsTrustManager() {
    // A null target service name turns off the service-name check in checkServerTrusted.
    this(null);
  }

  AaaTlsTrustManager(String targetServiceName) {
    this(targetServiceName, new AaaTlsTrustStoreFactory().getKeyStore());
  }

  AaaTlsTrustManager(String targetServiceName, KeyStore keyStore) {
    this.targetServiceName = targetServiceName;

    this.delegate = constructDelegate(keyStore);
  }

  /**
   * Constructor to use certificates and keystore files from custom locations
   * 
   * @param pathProvider
   *          The location of the keystore and certificates.
   */
  public AaaTlsTrustManager(String targetServiceName, AaaTlsCertificatePathProviderJKS pathProvider) {
    this(targetServiceName, new AaaTlsTrustStoreFactory(pathProvider).getKeyStore());
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Client checks go straight to the delegate; only server checks apply the service-name rule.
    delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    delegate.checkClientTrusted(chain, authType, socket);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException {
    delegate.checkClientTrusted(chain, authType, engine);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // The service name is checked on chain[0], the peer's own certificate, before the delegate
    // validates the chain. An empty chain throws ArrayIndexOutOfBoundsException here.
    if (this.targetServiceName != null) {
      validateClientCertificate(chain[0], "");
    }

    delegate.checkServerTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException {
    if (this.targetServiceName != null) {
      String location = String.format("%s:%d", socket.getInetAddress().toString(), socket.getPort());
      validateClientCertificate(chain[0], location);
    }

    delegate.checkServerTrusted(chain, authType, socket);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException {
    if (this.targetServiceName != null) {
      // With no peer information the engine can report a null host and port -1, giving "null:-1"
      // in the message.
      String location = String.format("%s:%d", engine.getPeerHost(), engine.getPeerPort());
      validateClientCertificate(chain[0], location);
    }

    delegate.checkServerTrusted(chain, authType, engine);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return delegate.getAcceptedIssuers();
  }

  void validateClientCertificate(X509Certificate x509Certificate, String location) throws CertificateException {
    AAAIdentityCertificatePropertiesImpl certProperties = new AAAIdentityCertificatePropertiesImpl(x509Certificate);

    // The target name must appear among the names read from the certificate, otherwise the
    // handshake fails with CertificateException.
    if (!certProperties.getServiceNames().contains(this.targetServiceName)) {
      throw new CertificateException(String.format(
          "AaaTls is expecting to talk to service '%s' at location '%s' however server cert returned services '%s'",
          this.targetServiceName, location, certProperties.getServiceNames().toString()));
    }
  }
}
