/*
 * Unchecked, so credential failures need no throws clauses; the two-argument constructor keeps the
 * underlying cause.
 */
package com.amazon.cloudauth.credential;

/**
 * Credentials could not be obtained.
 */
public class CredentialException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CredentialException(final String message) {
        super(message);
    }

    public CredentialException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
