package com.amazon.cloudauth.client;

/**
 * There is one abstract method, so a lambda or method reference can implement it. Status failures
 * arrive as exceptions, never as a principal.
 */
public interface Introspector {

    /**
     * Validates the given token against the introspection endpoint.
     *
     * @param token
     *            the token to be validated
     * @return {@link OAuthPrincipal} containing the resulting introspection
     *         response
     * @throws CloudAuthClientException
     *             if the introspection response has a 4xx status
     * @throws CloudAuthServerException
     *             if the introspection response has a 5xx status
     */
    OAuthPrincipal introspect(String token) throws CloudAuthClientException, CloudAuthServerException;

}
