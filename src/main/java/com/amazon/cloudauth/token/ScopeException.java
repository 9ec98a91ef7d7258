package com.amazon.cloudauth.token;

/**
 * A scope string is empty or does not follow the OAuth scope grammar.
 */
public class ScopeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScopeException(final String message) {
        super(message);
    }
}
