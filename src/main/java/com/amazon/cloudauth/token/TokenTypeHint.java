package com.amazon.cloudauth.token;

/**
 * Helper enum for the known values of the token type hint of a Cloud Auth Token
 */
public enum TokenTypeHint {
    AccessToken("access_token"),
    IDToken("id_token"),
    AssertionToken("assertion_token");

    /**
     * toString returns the hint value, e.g. "access_token", not the constant name.
     */
    private final String typeHint;

    TokenTypeHint(String value) {
        typeHint = value;
    }

    @Override
    public String toString() {
        return typeHint;
    }
}
