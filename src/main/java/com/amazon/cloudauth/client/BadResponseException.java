package com.amazon.cloudauth.client;

/**
 * Exception raised when the status code from the service
 * is not one of 200, 400, 401, 403 or 500
 *
 */
public class BadResponseException extends CloudAuthServerException {
    private static final long serialVersionUID = 3468676957220615443L;

    /**
     * This covers any status the filter does not map to another exception.
     */
    public BadResponseException(String msg, ErrorDetails error, int status) {
        super(msg, error, status);
    }

    public BadResponseException(String msg, ErrorDetails error, int status, Throwable cause) {
        super(msg, error, status, cause);
    }
}
