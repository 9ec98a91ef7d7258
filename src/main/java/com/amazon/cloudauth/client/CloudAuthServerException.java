package com.amazon.cloudauth.client;

import java.util.Objects;

/**
 * This exception carries the error details and the HTTP status
 * returned by the service.
 */
public class CloudAuthServerException extends RuntimeException {

	private final ErrorDetails error;
	private final int status;
	private static final long serialVersionUID = 5662374510258414308L;
	
	public CloudAuthServerException(String msg, ErrorDetails error, int status) {
		// msg and error must not be null. An error with no content is allowed, and getMessage()
		// then leaves it out.
		super(Objects.requireNonNull(msg, "msg"));
		this.error = Objects.requireNonNull(error, "error");
		this.status = status;
	}

	public CloudAuthServerException(String msg, ErrorDetails error, int status, Throwable cause) {
		super(Objects.requireNonNull(msg, "msg"), Objects.requireNonNull(cause, "cause"));
		this.error = Objects.requireNonNull(error, "error");
		this.status = status;
	}

            public ErrorDetails getError() {
                return error;
            }

	public int getStatus() {
		return status;
	}

	/**
	 * @return a concatenation of the original message, the error, and the status
	 */
	@Override
	public String getMessage() {
		// Examples: "Bad token: HTTP status 401" when the error is empty, or "Bad token:
		// ErrorDetails{error=invalid_grant}, HTTP status 400".
		if (error.isEmpty()) {
			return super.getMessage() + ": HTTP status " + status;
		} else {
			return super.getMessage() + ": " + error + ", HTTP status " + status;
		}
	}
}
