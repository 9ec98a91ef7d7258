/*
 * Maps readable names to the short JWT claim names, so Issuer stands for "iss".
 */
package com.amazon.cloudauth.token;

/**
 * Helper enum for the set of known claims in Cloud Auth Tokens
 */
public enum KnownClaim {
    Issuer("iss"),
    Subject("sub"),
    Audience("aud"),
    ExpirationTime("exp"),
    NotBefore("nbf"),
    IssuedAt("iat"),
    JwtId("jti"),
    ClientId("client_id"),
    Scope("scope"),
    Nonce("nonce"),
    AccessTokenHashValue("at_hash"),
    AuthenticationMethodsReferences("amr"),
    Active("active");

    private final String abbreviation;

    KnownClaim(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * Returns the same value as getAbbreviation, so a constant can be concatenated straight into a
     * claim key.
     */
    @Override
    public String toString() {
        return abbreviation;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
}
