/*
 * Holds an error code with an optional description and URI, read from a JSON body's "error",
 * "error_description" and "error_uri" fields. The Builder rejects empty values when they are set
 * directly. from(response) turns an empty or unparseable body into empty details instead of
 * failing. The error field is never null, which lets isEmpty and
 * CloudAuthServerException.getMessage rely on it.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.logging.LogSanitizer;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;

import javax.json.JsonObject;
import javax.json.stream.JsonParsingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Details of a CloudAuth error.
 * 
 * This can be constructed from JSON (which is how the server provides the details)
 * like so:
 * 
 * <pre>
 * JsonObject detailsJson;
 * ErrorDetails details = ErrorDetails.builder().from(detailsJson).build();
 * </pre>
 *
 */
public class ErrorDetails {
	private static final Logger log = LogManager.getLogger(ErrorDetails.class);

	@Nullable
	private final String description;
	private final String error;
	@Nullable
	private final URI uri;

	private ErrorDetails(final Builder b) {
		this.description = b.description;
                // A missing error becomes "", so getError never returns null.
                this.error = Objects.toString(b.error, "");
		this.uri = b.uri;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Optional<String> getDescription() {
		return Optional.ofNullable(this.description);
	}

	public String getError() {
		return this.error;
	}

	public Optional<URI> getUri() {
		return Optional.ofNullable(this.uri);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final ErrorDetails rhs = (ErrorDetails) obj;
		return Objects.equals(description, rhs.description) && Objects.equals(error, rhs.error)
				&& Objects.equals(uri, rhs.uri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(description, error, uri);
	}

	@Override
	public String toString() {
		// For example, error "invalid_request" with no description or URI gives
		// "ErrorDetails{error=invalid_request}", and details with nothing set give
		// "ErrorDetails{error=}".
		final StringBuilder out = new StringBuilder("ErrorDetails{error=").append(this.error);
		if (description != null) {
			out.append(", description=").append(description);
		}
		if (uri != null) {
			out.append(", uri=").append(uri);
		}
		return out.append('}').toString();
	}
	
        /**
         * @return true if all values are null or empty
         */
        boolean isEmpty() {
            // CloudAuthServerException.getMessage uses this to leave the details out of its
            // message when nothing was set.
            return description == null && error.isEmpty() && uri == null;
        }

	public static class Builder {
		@Nullable
		private String description;
		@Nullable
		private String error;
		@Nullable
		private URI uri;

		private Builder() {
		}

		/**
                 * Safe to call at any time. If the response body is empty or not valid JSON,
                 * the output of {@link #build} will be an empty {@link ErrorDetails} object.
                 * @return this
                 */
                public Builder from(final CloudAuthResponse resp) {
                    if (resp.getPayload().isEmpty()) {
                        log.debug("Response body is empty. Returning an empty ErrorDetails");
                        return this;
                    }
                    try {
                        // If the body is not valid JSON, the builder is returned unchanged, and
                        // the body is logged only after sanitizing.
                        return from(resp.getJson());
                    } catch (JsonParsingException e) {
                        log.error("Unable to parse JSON from HTTP response: '{}'. Returning an empty ErrorDetails",
                                LogSanitizer.sanitize(resp.getPayload()), e);
                        return this;
                    }
                }
	    
                /**
                 * Attempts to load information from the input json and returns the builder
                 */
		public Builder from(final JsonObject json) {
                    // javax.json returns the default for missing and non-string fields. Together
                    // with the emptiness checks, this means withError and withDescription are
                    // never called here with values they would reject.
                    String error = json.getString("error", "");
                    if (!error.isEmpty()) {
                        withError(error);
                    }
                    String desc = json.getString("error_description", "");
                    if (!desc.isEmpty()) {
                        withDescription(desc);
                    }
                    String uriStr = json.getString("error_uri", "");
                    if (!uriStr.isEmpty()) {
                        try {
                            withUri(new URI(uriStr));
                        } catch (URISyntaxException e) {
                            // A malformed URI leaves the uri unset but keeps any error and
                            // description already read.
                            return this;
                        }
                    }
                    return this;
		}

		public Builder withDescription(final String description) {
			// Null and empty values are both rejected, so a set description is never empty.
			Objects.requireNonNull(description, "description");
			if (description.isEmpty()) {
				throw new IllegalArgumentException("description may not be empty");
			}
			this.description = description;
			return this;
		}

		public Builder withError(final String error) {
			Objects.requireNonNull(error, "error");
			if (error.isEmpty()) {
				throw new IllegalArgumentException("error may not be empty");
			}
			this.error = error;
			return this;
		}

		public Builder withUri(final URI uri) {
			// Null is rejected, but an empty URI is accepted.
			this.uri = Objects.requireNonNull(uri, "uri");
			return this;
		}

		public ErrorDetails build() {
			// Can be called repeatedly. Each call builds a new object from the current fields.
			return new ErrorDetails(this);
		}
	}
}
