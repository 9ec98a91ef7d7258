package com.amazon.aaa.tls;

import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKS;
import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKSImpl;
import com.amazon.aaa.tls.internal.util.ExceptionUtil;

import java.security.SecureRandom;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Factory to provide the {@link SSLContext} populated using AaaTls.
 *
 */
public final class AaaTlsSslContextFactory {
  /**
   * One policy provider is shared by every context this class builds.
   */
  private static final AaaTlsPolicyProvider policyProvider = new AaaTlsPolicyProviderImpl.Builder().build();

  /**
   * Builder for using variable number of options
   */
  public static class Builder {
    private String targetServiceName;
    private Optional<AaaTlsCertificatePathProviderJKS> pathProvider = Optional.empty();

    /**
     * Constructor for a basic builder. A certificate path provider can be set
     * with {@link Builder#withPathProvider(AaaTlsCertificatePathProviderJKS)}
     * to determine where the keystore is located.
     * 
     * @param targetServiceName
     *          The name of the service the {@link SSLContext} will be
     *          establishing communication with
     * @see AaaTlsCertificatePathProviderJKS
     */
    public Builder(String targetServiceName) {
      this.targetServiceName = targetServiceName;
    }

    /**
     * Sets a {@link AaaTlsCertificatePathProviderJKS} for this class to read
     * the keystore
     * 
     * @param pathProvider
     *          User specified locations to get the keystore, password, and
     *          truststore
     * @return This builder
     */
    public Builder withPathProvider(AaaTlsCertificatePathProviderJKS pathProvider) {
      this.pathProvider = Optional.of(pathProvider);
      return this;
    }

    /**
     * Builds a {@link SSLContext} object using AaaTls
     * 
     * @return SSLContext
     */
    public SSLContext build() {
      return ExceptionUtil.e2rte(() -> {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManager[] keyManagers = new KeyManager[] {
            new AaaTlsKeyManager.Builder(pathProvider.orElseGet(this::defaultPathProvider)).build() };
        TrustManager[] trustManagers = new TrustManager[] {
            new AaaTlsTrustManager.Builder(targetServiceName).withPathProvider(pathProvider.orElseGet(this::defaultPathProvider)).build() };

        // Takes the first supported random algorithm; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        sslContext.init(keyManagers, trustManagers,
            SecureRandom.getInstance(policyProvider.getSupportedRandomAlgorithms()[0]));

        return sslContext;
      });
    }

    private AaaTlsCertificatePathProviderJKS defaultPathProvider() {
      return new AaaTlsCertificatePathProviderJKSImpl();
    }
  }
}
