/*
 * Checked exception for a failed check of a token's claims, optionally tagged with a
 * ClaimsSetError whose short code becomes the message.
 */
package com.amazon.cloudauth.token;

public class ClaimsSetException extends Exception {
    /**
     * Stays null when one of the String constructors is used.
     */
    private ClaimsSetError error;

    public enum ClaimsSetError {
        InvalidIssuer("invalid_issuer"),
        Expired("expired"),
        BeforeNotBeforeTime("before_nbf"),
        InvalidSubject("invalid_subject"),
        IncorrectIssuer("incorrect_issuer"),
        IncorrectSubject("incorrect_subject"),
        InvalidAudience("invalid_audience"),
        NotMemberOfAudience("not_member_of_audience"),
        InvalidScope("invalid_scope"),
        InsufficientScope("insufficient_scope"),
        InvalidSignature("invalid_signature"),
        InvalidToken("invalid_token"),
        InvalidClientId("invalid_clientid"),
        InvalidAuthenticationMethodsReferences("invalid_authentication_methods_references"),
        MissingClaim("missing_claim");

        private final String error;

        ClaimsSetError(String error) {
            this.error = error;
        }

        @Override
        public String toString() {
            // Returns the snake_case code, so Expired gives "expired", which the ClaimsSetError
            // constructors pass on as the exception message.
            return error;
        }
    }

    public ClaimsSetException(ClaimsSetError error) {
        super(error.toString());
        this.error = error;
    }

    public ClaimsSetException(ClaimsSetError error, Throwable cause) {
        super(error.toString(), cause);
        this.error = error;
    }

    public ClaimsSetException(String message) {
        super(message);
    }

    public ClaimsSetException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * May return null, so callers should check before switching on it, since a switch on a null
     * enum throws NullPointerException.
     */
    public ClaimsSetError getError() {
        return error;
    }

    private static final long serialVersionUID = -1436938197131330558L;
}
