package com.amazon.cloudauth.token;

import com.amazon.cloudauth.BearerChallenge;

import java.net.URI;
import java.util.Set;

/**
 * Represents an error with the AccessTokenRequest.
 * Key parts of the exception are the error and error message.
 */
public class AccessTokenException extends Exception {

    /**
     * List of possible errors
     */
    public enum TokenError {
        /**
         * Each error carries its OAuth error code and the HTTP status to answer with. Only
         * InvalidClient uses 401; every other error defaults to 400.
         */
        InvalidRequest("invalid_request"),
        InvalidClient("invalid_client", 401),
        InvalidGrant("invalid_grant"),
        UnauthorizedClient("unauthorized_client"),
        UnsupportedGrantType("unsupported_grant_type"),
        InvalidScope("invalid_scope");

        private final String message;
        private final int status;

        TokenError(String value) {
            this(value, 400);
        }

        TokenError(String value, int status) {
            this.message = value;
            this.status = status;
        }

        public String getMessage() {
            return this.message;
        }

        public int getStatus() {
            return this.status;
        }
    }

    private final TokenError error;

    public AccessTokenException(TokenError error) {
        // The message includes only the error code, e.g. "invalid_grant".
        super("A problem occurred issuing an access token: " + error.getMessage());
        this.error = error;
    }

    public TokenError getError() {
        return error;
    }

    /**
     * Build a well formed BearerChallenge header value for this exception.
     *
     * @param issuer the issuer to include in the BearerChallenge
     * @param scopes the scopes to include in the BearerChallenge
     * @param realm  the realm to include in the BearerChallenge
     * @return the header value
     */
    public String getChallengeHeader(String issuer, Set<String> scopes, String realm) {
        // URI.create throws IllegalArgumentException if issuer is not a valid URI. The challenge
        // error is the code, e.g. "invalid_scope".
        return BearerChallenge.builder()
                .withIssuer(URI.create(issuer))
                .withRealm(realm)
                .withError(this.error.getMessage())
                .withScopes(scopes)
                .build()
                .toHeaderString();
    }

    private static final long serialVersionUID = -4847414663504758746L;
}
