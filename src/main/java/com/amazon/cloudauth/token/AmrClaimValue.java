package com.amazon.cloudauth.token;

/**
 * Helper enum for the known values of the AMR Claim in a Cloud Auth Token
 */
public enum AmrClaimValue {
    MTLS_VALUE("mtls"),
    SIGV4_VALUE("sigv4"),
    ASSERTION_VALUE("assertion");

    private final String amrClaimValue;

    AmrClaimValue(String value) {
        amrClaimValue = value;
    }

    /**
     * Returns the lowercase claim value, e.g. "sigv4", not the constant name.
     */
    @Override
    public String toString() {
        return amrClaimValue;
    }
}
