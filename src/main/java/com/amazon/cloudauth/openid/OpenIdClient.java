package com.amazon.cloudauth.openid;

import com.amazon.cloudauth.client.CloudAuthClientException;
import com.amazon.cloudauth.client.CloudAuthServerException;

import java.net.URI;
import java.util.Optional;

/**
 * Client side of the OpenID flow. parseRedirect turns a redirect into a request. The token methods
 * exchange an authorization code for tokens, either with a registered request or with one passed
 * in.
 */
public interface OpenIdClient {
    /**
     * Parses a Location header from an auth server redirect to an OIDCRequest,
     * to be used for a token request in the next step of the implicit OpenID flow.
     *
     * @param locationUri the URI from the Location header
     * @return an OIDCRequest if the Location is a valid response from the Auth Server.
     * Otherwise, it returns Empty.
     */
    Optional<OIDCRequest> parseRedirect(URI locationUri);

    /**
     * Given an authzCode, perform an OIDC token request to receive an OIDCResponse.
     *
     * @param authzCode an authorization code (AZC) obtained from the prior
     *                  authorization code request
     * @return an Optional response, will be empty if there is no OIDCRequest
     * registered with the given token
     * @throws CloudAuthServerException if the Auth Server refuses to provide a token
     * @throws CloudAuthClientException if the request fails on the client side
     */
    Optional<OIDCResponse> getOIDCTokens(String authzCode) throws CloudAuthClientException, CloudAuthServerException;

    /**
     * Token request that is done in Implicit Auth Server requests, using the
     * authorization code together with the given {@link OIDCRequest}.
     *
     * @param authzCode   the authorization code from the OIDC flow
     * @param oidcRequest the OIDCRequest object from the OIDC flow
     * @return {@link OIDCResponse} containing the tokens or error
     * @throws CloudAuthClientException if the error is client side
     * @throws CloudAuthServerException if the error is server side
     */
    OIDCResponse fetchOIDCTokens(final String authzCode, final OIDCRequest oidcRequest)
            throws CloudAuthClientException, CloudAuthServerException;
}
