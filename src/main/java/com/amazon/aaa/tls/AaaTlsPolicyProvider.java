package com.amazon.aaa.tls;

/**
 * The algorithms AaaTls may use.
 */
public interface AaaTlsPolicyProvider {

    /**
     * SecureRandom algorithm names, the preferred first.
     */
    String[] getSupportedRandomAlgorithms();
}
