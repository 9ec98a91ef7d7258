/*
 * Builds, once per instance, the preferred SecureRandom algorithms that the installed security
 * providers offer, keeps them in preferred order, and gives callers copies.
 */
package com.amazon.aaa.tls;

import java.security.Security;
import java.util.Arrays;

/**
 * The policy this JVM can follow: of the preferred random algorithms, those it has.
 */
public final class AaaTlsPolicyProviderImpl implements AaaTlsPolicyProvider {

    private static final String[] PREFERRED_RANDOM_ALGORITHMS = {"NativePRNGNonBlocking", "DRBG", "SHA1PRNG"};

    public static class Builder {
        public AaaTlsPolicyProvider build() {
            return new AaaTlsPolicyProviderImpl();
        }
    }

    /**
     * Each preferred name is upper-cased before it is looked up in the providers' list; when none
     * match, the array is empty.
     */
    private final String[] randomAlgorithms = Arrays.stream(PREFERRED_RANDOM_ALGORITHMS)
            .filter(name -> Security.getAlgorithms("SecureRandom").contains(name.toUpperCase()))
            .toArray(String[]::new);

    private AaaTlsPolicyProviderImpl() {
    }

    @Override
    public String[] getSupportedRandomAlgorithms() {
        // Copied so a caller that changes the array cannot alter the instance's list.
        return randomAlgorithms.clone();
    }
}
