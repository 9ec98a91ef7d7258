package com.amazon.cloudauth.client;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.authorization.AuthorizationException;

/**
 * Handles an authentication challenge.
 *
 */
interface ChallengeHandler {
    /**
     * @return whether this handler returns bearer tokens or not.
     */
    boolean returnsBearerToken();

    /**
     * Handles the given challenge and returns the actual token.
     */
    String getAccessToken(CloudAuthRequest request, BearerChallenge challenge) throws AuthorizationException;

    /**
     * @deprecated use {@link #getAccessToken(CloudAuthRequest, BearerChallenge)}.
     */
    @Deprecated
    default String getAccessToken(CloudAuthRequest request, Challenge challenge) throws AuthorizationException {
        // This unwraps the deprecated Challenge so implementers only need the BearerChallenge
        // overload.
        return this.getAccessToken(request, challenge.asBase());
    }
}
