/*
 * Carries an authorization failure as one of four error kinds, each pairing a Bearer error code
 * with an HTTP status, and turns it into a WWW-Authenticate challenge string. A ClaimsSetException
 * is mapped in through fromClaimsSetException. getChallengeHeader then combines the stored error
 * with the issuer, scopes and realm the caller supplies. The exception message is the error code
 * string.
 */
package com.amazon.cloudauth.authorization;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.token.ClaimsSetException;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents an exception that occurred during processing request.
 *
 */

public class AuthorizationException extends Exception {

    private static final Logger log = LogManager.getLogger();

    public enum AuthorizationError {
        InvalidRequest("invalid_request", 400),
        InvalidToken("invalid_token", 401),
        /**
         * MissingToken has the same code and 401 status as InvalidToken, so getError, getStatus
         * and toString give identical results for the two; only the enum constant tells them
         * apart.
         */
        MissingToken("invalid_token", 401),
        InsufficientScope("insufficient_scope", 403);

        private final String error;
        private final int status;

        AuthorizationError(String error, int status) {
            this.error = error;
            this.status = status;
        }

        public String getError() {
            return error;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Returns the code, not the constant name, so MissingToken prints as invalid_token.
         */
        @Override
        public String toString() {
            return error;
        }
    }

    /**
     * Only the InsufficientScope kind of the source error keeps its meaning; every other kind
     * becomes InvalidToken (401). The source is logged at debug level but is not attached as the
     * cause.
     */
    public static AuthorizationException fromClaimsSetException(ClaimsSetException e) {
        log.debug("Exception while authorizing: ", e);
        switch (e.getError()) {
            case InsufficientScope:
                return new AuthorizationException(AuthorizationError.InsufficientScope);
            default:
                return new AuthorizationException(AuthorizationError.InvalidToken);
        }
    }

    private AuthorizationError error;

    private static final long serialVersionUID = 699373752831089824L;

    public AuthorizationException(AuthorizationError error) {
        // The message is the code, for example "insufficient_scope" for a 403.
        super(error.getError());
        this.error = error;
    }

    public AuthorizationException(AuthorizationError error, Throwable e) {
        super(error.getError(), e);
        this.error = error;
    }

    public AuthorizationError getError() {
        return error;
    }

    /**
     * URI.create throws IllegalArgumentException when issuer is not a valid URI. The challenge's
     * error parameter is the code string, for example invalid_token.
     */
    public String getChallengeHeader(String issuer, Set<String> scopes, String realm) {
        return BearerChallenge.builder()
            .withIssuer(URI.create(issuer))
            .withRealm(realm)
            .withError(error.getError())
            .withScopes(scopes)
            .build()
            .toHeaderString();
    }
}
