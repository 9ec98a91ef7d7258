/*
 * Builds a JKS KeyStore once per factory by opening the keystore file named by the path provider
 * and loading it with that provider's password, then hands out the same loaded instance from
 * getKeyStore. With no argument, the JKSImpl builder supplies the standard path and password.
 */
package com.amazon.aaa.tls.internal;

import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKS;
import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKSImpl;
import com.amazon.aaa.tls.internal.util.ExceptionUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

/**
 * Returns a key store containing a client cert and key, loaded from the path given by the path
 * provider.
 */
public final class AaaTlsKeyStoreFactory implements KeyStoreFactory {
    private static final Logger log = Logger.getLogger(AaaTlsKeyStoreFactory.class);

    /**
     * Created during instance initialization, before the constructor body loads it; a KeyStore is
     * unusable until load has been called.
     */
    private final KeyStore instance = ExceptionUtil.e2rte(() -> KeyStore.getInstance("JKS"));

    public AaaTlsKeyStoreFactory() {
        this(new AaaTlsCertificatePathProviderJKSImpl.Builder().build());
    }

    public AaaTlsKeyStoreFactory(AaaTlsCertificatePathProviderJKS pathProvider) {
        try {
            String certPath = pathProvider.getCertPath();
            log.debug("Loading AAA TLS Key Store from file: " + certPath);
            try (FileInputStream fis = new FileInputStream(certPath)) {
                instance.load(fis, pathProvider.getCertPassword().toCharArray());
            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public KeyStore getKeyStore() {
        return instance;
    }
}
