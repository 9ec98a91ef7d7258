package com.amazon.cloudauth.token;

/**
 * Helper enum for the known values of the Token Type in a Cloud Auth Token.
 */
public enum TokenType {
    /**
     * toString and getType return the wire value. BearerAssertion is the JWT bearer grant type
     * URN, not "Bearer".
     */
    Bearer("Bearer"),
    BearerAssertion("urn:ietf:params:oauth:grant-type:jwt-bearer"),
    IDToken("id_token");

    private final String type;

    TokenType(String value) {
        type = value;
    }

    @Override
    public String toString() {
        return type;
    }

    public String getType() {
        return type;
    }
}
