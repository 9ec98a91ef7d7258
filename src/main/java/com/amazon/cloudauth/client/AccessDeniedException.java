package com.amazon.cloudauth.client;

/**
 * Exception raised when the service returns a 403 or 500 status code
 *
 */
public class AccessDeniedException extends CloudAuthServerException {
    private static final long serialVersionUID = 2078569188250217310L;

    /**
     * The status is kept so callers can tell a 403 from a 500.
     */
    public AccessDeniedException(String msg, ErrorDetails error, int status) {
        super(msg, error, status);
    }

    public AccessDeniedException(String msg, ErrorDetails error, int status, Throwable cause) {
        super(msg, error, status, cause);
    }
}
