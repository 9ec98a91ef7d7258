/*
 * Constant grant-type URIs; the private constructor stops the class from being instantiated.
 */
package com.amazon.cloudauth.client;

import java.net.URI;

public final class GrantTypes {

    public static final URI CLIENT_CREDENTIALS = URI.create("client_credentials");
    public static final URI JWT_BEARER = URI.create("urn:ietf:params:oauth:grant-type:jwt-bearer");

    private GrantTypes() {
    }
}
