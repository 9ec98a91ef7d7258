/*
 * Handles HTTP 401 responses by asking a ChallengeHandler for an access token that answers the
 * server's bearer challenge, then resending the request with that token. The token goes either in
 * a bearer Authorization header or in an assertion parameter. Bearer tokens are kept in a static
 * cache keyed by credentials and request URI. before() reads that cache, so later requests to the
 * same URI carry the token from the start. A counter on each instance caps how many times it
 * resends.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.BearerCredentials;
import com.amazon.cloudauth.authorization.AuthorizationException;
import com.amazon.cloudauth.client.constants.Header;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class Http401Filter extends CloudAuthFilter {
    private static final Logger log = LogManager.getLogger(Http401Filter.class);
    /**
     * Shared by every filter instance in the JVM, so a filter with equal credentials calling the
     * same URI reuses another filter's token. Each new token replaces the entry; nothing here
     * removes one.
     */
    private static final ConcurrentMap<CacheKey, String> TOKEN_CACHE = new ConcurrentHashMap<>();

    private static final int MAX_RETRIES = 3;
    private final CloudAuthCredentials cloudAuthCredentials;
    private final ChallengeHandler challengeHandler;
    /**
     * Counts resends over the whole life of this filter, not per request, and is only ever
     * incremented.
     */
    private final AtomicInteger retries = new AtomicInteger(0);

    Http401Filter(CloudAuthCredentials cloudAuthCredentials, ChallengeHandler challengeHandler) {
        this.cloudAuthCredentials = cloudAuthCredentials;
        this.challengeHandler = challengeHandler;
    }

    @Override
    protected CloudAuthRequest before(CloudAuthRequest request) {
        // Only bearer tokens are cached, so for assertion-style handlers there is nothing to look
        // up.
        if (!challengeHandler.returnsBearerToken()) {
            return request;
        }

        // If the cache contains a token for this request, add it as authorization header
        String token = TOKEN_CACHE.get(new CacheKey(cloudAuthCredentials, request.getUri()));
        if (token == null) {
            return request;
        }

        var credentials = BearerCredentials.create(token);
        return CloudAuthRequest.from(request)
                .header(Header.AUTHORIZATION, credentials.toHeaderString())
                .build();
    }

    @Override
    protected CloudAuthResponse after(CloudAuthResponse response) throws CloudAuthClientException, CloudAuthServerException {
        if (response.getStatus() != 401) {
            return response;
        }

        String authenticate = response.getFirstHeader(Header.AUTHENTICATION);
        // A 401 without the challenge header gives nothing to answer, so it is reported as 400
        // instead of being retried.
        if (authenticate == null) {
            return CloudAuthResponse.from(response)
                    .status(400)
                    .build();
        }

        var challenge = BearerChallenge.fromHeader(authenticate);

        String token;
        try {
            token = challengeHandler.getAccessToken(response.getRequest(), challenge);

            // The token is cached before the retry limit is checked below, so it is stored even
            // when the request is not resent.
            if (challengeHandler.returnsBearerToken()) {
                // store the token for later requests to the same endpoint
                TOKEN_CACHE.put(new CacheKey(cloudAuthCredentials, response.getRequest().getUri()), token);
            }
        } catch (AuthorizationException e) {
            // Token-fetch failures become a response built from the 401 response, carrying the
            // status taken from the exception.
            return CloudAuthResponse.from(response)
                    .status(e.getError().getStatus())
                    .build();
        } catch (BadResponseException e) {
            return CloudAuthResponse.from(response)
                    .status(e.getStatus())
                    .build();
        }

        // Remake the request with an updated token
        var builder = CloudAuthRequest.from(response.getRequest());
        if (challengeHandler.returnsBearerToken()) {
            var credentials = BearerCredentials.create(token);
            builder.header(Header.AUTHORIZATION, credentials.toHeaderString());
        } else {
            // Handlers that do not return bearer tokens get the token sent as the assertion
            // request parameter instead of a header.
            builder.param(TokenParams.ASSERTION, token);
        }
        var newRequest = builder.build();

        // Attempt the request
        if (retries.incrementAndGet() > MAX_RETRIES) {
            log.warn("Not retrying any more");
            return response;
        }

        return newRequest.invoke();
    }

    /**
     * Pairs credentials with an endpoint URI as the token cache key. Equality needs both parts
     * equal, so CloudAuthCredentials' own equals decides whether two credential objects share a
     * token. A null in either part throws NullPointerException on construction.
     */
    private static final class CacheKey {
        private final CloudAuthCredentials cloudAuthCredentials;
        private final URI endpoint;

        private CacheKey(CloudAuthCredentials cloudAuthCredentials, URI endpoint) {
            this.cloudAuthCredentials = Objects.requireNonNull(cloudAuthCredentials, "cloudAuthCredentials");
            this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            return Objects.equals(cloudAuthCredentials, cacheKey.cloudAuthCredentials) &&
                    Objects.equals(endpoint, cacheKey.endpoint);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cloudAuthCredentials, endpoint);
        }
    }
}
