package com.amazon.cloudauth.client;

/** Unchecked exception for CloudAuth client errors. */
public class CloudAuthClientException extends RuntimeException {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds. Change it only
     * when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 7536180726859683345L;

    /**
     * Constructs a {@code CloudAuthClientException} with the given detail message and cause.
     *
     * @param msg the detail message.
     * @param cause an exception or null if nonexistent or unknown.
     */
    public CloudAuthClientException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructs a {@code CloudAuthClientException} with the given detail message.
     *
     * @param msg the detail message.
     */
    public CloudAuthClientException(String msg) {
        super(msg);
    }
}
