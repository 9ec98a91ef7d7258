package com.amazon.cloudauth.client.constants;

/**
 * HTTP header names the client reads and writes.
 */
public enum Header {
    AMAZON_REQUEST_ID("x-amzn-RequestId"),
    AUTHORIZATION("Authorization"),
    AUTHENTICATION("WWW-Authenticate"),
    LOCATION("Location");

    private final String value;

    Header(final String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
