/*
 * Loads a JKS trust store once, in the constructor, from the file and password the path provider
 * gives, then returns that same KeyStore on every call.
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
 * Returns a trust store containing the CA certificates, loaded from the CA path given by the path
 * provider.
 */
public final class AaaTlsTrustStoreFactory implements KeyStoreFactory {

    private static final Logger log = Logger.getLogger(AaaTlsTrustStoreFactory.class);

    /**
     * Field initializers run before the constructor body, so the store exists when load is called;
     * a KeyStoreException from getInstance is rethrown unchecked.
     */
    private final KeyStore instance = ExceptionUtil.e2rte(() -> KeyStore.getInstance("JKS"));

    /**
     * Uses the paths derived from the environment root.
     */
    public AaaTlsTrustStoreFactory() {
        this(new AaaTlsCertificatePathProviderJKSImpl.Builder().build());
    }

    public AaaTlsTrustStoreFactory(AaaTlsCertificatePathProviderJKS pathProvider) {
        try {
            String caPath = pathProvider.getCACertPath();
            log.debug("Loading AAA TLS Trust Store from file: " + caPath);
            // Try-with-resources closes the file even when load throws.
            try (FileInputStream fis = new FileInputStream(caPath)) {
                instance.load(fis, pathProvider.getCACertPassword().toCharArray());
            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            // A read, password or certificate failure aborts construction, so the factory is never
            // left holding a half-loaded store.
            throw new RuntimeException(e);
        }
    }

    @Override
    public KeyStore getKeyStore() {
        // Not a copy: every caller shares, and can change, this one store.
        return instance;
    }
}
