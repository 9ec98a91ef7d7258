package com.amazon.cloudauth.verification.cloudauthverificationtool.exceptions;

/**
 * Custom runtime exception. Thrown when an error is found in input.
 */
public class InvalidInputException extends RuntimeException {
    /**
     * Unchecked, so methods can throw it without declaring it; the cause-taking constructor keeps
     * the original stack trace.
     */
    public InvalidInputException(final String msg) {
        super(msg);
    }

    public InvalidInputException(final String msg, Throwable rootCause) {
        super(msg, rootCause);
    }
}
