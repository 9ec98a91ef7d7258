package com.amazon.cloudauth.client;

import com.amazon.cloudauth.BearerChallenge;

import java.util.Optional;

/**
 * Interface for classes that retrieve access tokens
 */
public interface TokenRetriever {
    /**
     * Get an access token from a WWW-Authenticate challenge.
     *
     * @param resource
     *     The originating resource that needs the token
     * @param challenge
     *     The challenge, if present
     * @return The access token, if present
     * @throws CloudAuthClientException
     *     If a client error occurs
     * @throws CloudAuthServerException
     *     If a server error occurs
     */
    AccessTokenResponse getAccessToken(ResourceIdentifier resource, BearerChallenge challenge)
        throws CloudAuthClientException, CloudAuthServerException;

    /**
     * Get an access token from a WWW-Authenticate challenge.
     *
     * @param resource
     *     The originating resource that needs the token
     * @param challenge
     *     The challenge, if present
     * @return The access token, if present
     * @throws CloudAuthClientException
     *     If a client error occurs
     * @throws CloudAuthServerException
     *     If a server error occurs
     * @deprecated This method can be deleted with the removal of {@link
     * Challenge}
     */
    @Deprecated
    default AccessTokenResponse getAccessToken(ResourceIdentifier resource, Challenge challenge)
        throws CloudAuthClientException, CloudAuthServerException {
        // Delegates to the BearerChallenge overload through asBase(), so implementations only need
        // the two abstract methods. A null challenge fails here with a NullPointerException.
        return getAccessToken(resource, challenge.asBase());
    }

    /**
     * Gets an access token, if present. It recommended to only call this method if an access token
     * already exists, for instance one previously retrieved for this resource. Otherwise the
     * BearerChallengeStrategy should be used which will ensure a valid challenge and establish a
     * token if no previous one already exists
     *
     * @param resource
     *     The originating resource that needs the token
     * @return The access token, if present
     * @throws CloudAuthClientException
     *     If a client error occurs
     * @throws CloudAuthServerException
     *     If a server error occurs
     */
    Optional<AccessTokenResponse> getAccessToken(ResourceIdentifier resource) throws CloudAuthClientException,
        CloudAuthServerException;
}
