package com.amazon.cloudauth.token;

/**
 * Helper enum for the known values of the client assertion type claim in a Cloud Auth Token
 */
public enum ClientAssertionType {
    /**
     * toString and getType both return the full URN, not the constant name.
     */
    JwtBearer("urn:ietf:params:oauth:client-assertion-type:jwt-bearer");

    private final String type;

    ClientAssertionType(String value) {
        this.type = value;
    }

    @Override
    public String toString() {
        return type;
    }

    public String getType() {
        return type;
    }
}
