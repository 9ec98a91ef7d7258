package com.amazon.cloudauth.verification.cloudauthverificationtool;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.BearerCredentials;
import com.amazon.cloudauth.client.AccessTokenResponse;
import com.amazon.cloudauth.client.CloudAuthClient;
import com.amazon.cloudauth.client.CloudAuthClientException;
import com.amazon.cloudauth.client.CloudAuthServerException;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * Fetches bearer tokens from the issuer client, always for the single resource given at
 * construction.
 */
public class CloudAuthTokenRetriever {

    private final CloudAuthClient cloudAuthClient;
    private final CloudAuthResource resource;

    /**
     * Package-private constructor.
     *
     * @param cloudAuthClient The CloudAuth token issuer client.
     * @param resource        The resource identifier.
     */
    CloudAuthTokenRetriever(final CloudAuthClient cloudAuthClient,
                            final CloudAuthResource resource) {
        this.cloudAuthClient = Objects.requireNonNull(cloudAuthClient, "cloudAuthClient cannot be null");
        this.resource = Objects.requireNonNull(resource, "resource cannot be null");
    }

    /**
     * Returns a bearer credentials, retrieved from the token issuer, for the provided predicted issuer.
     *
     * @param predictedIssuer The predicted issuer of the returned token.
     * @return A {@link BearerCredentials} with a retrieved valid token for the given predicted issuer.
     * @throws CloudAuthServerException In case of errors during communication with the CloudAuth server.
     * @throws CloudAuthClientException In case of errors invoking the CloudAuth API.
     */
    BearerCredentials getTokenWithPrediction(final URI predictedIssuer)
            throws CloudAuthClientException, CloudAuthServerException {
        final Optional<BearerCredentials> bearerCredentials;
        try {
            // The issuer comes from the caller's prediction, not from a real challenge sent by the
            // resource.
            final BearerChallenge challenge = resource.predictBearerChallenge(predictedIssuer);
            final AccessTokenResponse response = cloudAuthClient.getAccessToken(resource, challenge);
            bearerCredentials = Optional.of(BearerCredentials.create(response.getAccessToken()));
        } catch (RuntimeException e) {
            System.out.println("Failed to retrieve a Bearer token.\n Stop running.");
            throw e;
        }
        // The Optional is always present here, because the catch above always rethrows.
        return bearerCredentials.get();
    }
}
