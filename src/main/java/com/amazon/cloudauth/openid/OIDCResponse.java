/*
 * Holds the outcome of one OpenID Connect redirect. That outcome is either an ID token with its
 * expiry instant or an error. It also keeps the optional state, the redirect URI it was parsed
 * from and the request that produced it. fromUriAndOIDCRequest reads the parameters of the
 * Location header URI, picks the error branch or the token branch, and fills a Builder. The
 * private constructor is the only way an instance is made, and it demands both the URI and the
 * request. Equality and hashing cover only the token, expiry, error and state fields.
 */
package com.amazon.cloudauth.openid;

import com.amazon.cloudauth.client.UriParameters;
import com.amazon.cloudauth.openid.constants.OIDCResponseParameter;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.net.URI;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class OIDCResponse {
    private static final Logger log = LogManager.getLogger(OIDCResponse.class);

    @Nullable private final String idToken;
    /**
     * Stores an absolute expiry instant, not a duration: the parser adds the expires_in seconds to
     * the clock's current time before storing it.
     */
    @Nullable private final Instant idTokenExpiresIn;
    /**
     * Set only through Builder.accessToken; fromUriAndOIDCRequest never fills it, so parsed
     * responses report it as empty.
     */
    @Nullable private final String accessToken;
    @Nullable private final OIDCError error;
    @Nullable private final String state;

    /**
     * These two fields are required non-null by the constructor and are left out of equals,
     * hashCode and toString.
     */
    private URI locationHeaderUri;
    private OIDCRequest oidcRequest;

    public static Builder builder() {
        return new Builder();
    }

    private OIDCResponse(Builder builder) {
        this.idToken = builder.idToken;
        this.idTokenExpiresIn = builder.idTokenExpiresIn;
        this.accessToken = builder.accessToken;
        this.error = builder.error;
        this.state = builder.state;
        // Throws NullPointerException if build() runs before locationHeaderUri and oidcRequest are
        // set on the builder. The five other fields may stay null and surface as empty Optionals.
        this.locationHeaderUri = Objects.requireNonNull(builder.locationHeaderUri, "locationHeaderUri");
        this.oidcRequest = Objects.requireNonNull(builder.oidcRequest, "oidcRequest");
    }

    public Optional<String> getIdentityToken() {
        return Optional.ofNullable(this.idToken);
    }

    public Optional<Instant> getIdentityTokenExpiresIn() {
        return Optional.ofNullable(this.idTokenExpiresIn);
    }

    public Optional<String> getAccessToken() {
        return Optional.ofNullable(this.accessToken);
    }

    public Optional<OIDCError> getError() {
        return Optional.ofNullable(this.error);
    }

    public Optional<String> getState() {
        return Optional.ofNullable(this.state);
    }

    public URI getLocationHeaderUri() {
        return locationHeaderUri;
    }

    public OIDCRequest getOidcRequest() {
        return oidcRequest;
    }

    /**
     * @param locationHeaderUri URI received in the Location header from Auth Server
     * @param oidcRequest       OIDCRequest used to generate the response
     * @return OIDCResponse made from the given inputs
     * @throws IllegalArgumentException if locationHeaderUri
     *                                  has no parameters, or if it contains a non-error
     *                                  response but no IDT or an unparsable expires_in value
     */
    static OIDCResponse fromUriAndOIDCRequest(URI locationHeaderUri,
                                              OIDCRequest oidcRequest) throws IllegalArgumentException {
        // Uses the system UTC clock; the three-argument overload takes any Clock, so a fixed clock
        // makes the computed expiry predictable.
        return fromUriAndOIDCRequest(locationHeaderUri, oidcRequest, Clock.systemUTC());
    }

    static OIDCResponse fromUriAndOIDCRequest(URI locationHeaderUri,
                                              OIDCRequest oidcRequest,
                                              Clock clock) throws IllegalArgumentException {
        final Map<String, String> parameterMap = UriParameters.from(locationHeaderUri);

        // Null and empty maps are both rejected, so a redirect without parameters never yields a
        // response.
        if (parameterMap == null || parameterMap.isEmpty()) {
            throw new IllegalArgumentException("No parameters found in Location header URI. URI is: " +
                                                       locationHeaderUri);
        }

        OIDCResponse.Builder builder = builder();
        builder.locationHeaderUri(locationHeaderUri);
        builder.oidcRequest(oidcRequest);

        String error = parameterMap.get(OIDCResponseParameter.ERROR.value());
        // A non-empty error parameter takes precedence. id_token and expires_in are then not read
        // at all, so an error response never fails for lacking them.
        if (error != null && !error.isEmpty()) {
            OIDCError.Builder errorBuilder = OIDCError.builder();
            errorBuilder.error(error);
            String errorDescription = parameterMap.get(OIDCResponseParameter.ERROR_DESCRIPTION.value());
            if (errorDescription != null && !errorDescription.isEmpty()) {
                errorBuilder.errorDescription(errorDescription);
            }
            String errorUriString = parameterMap.get(OIDCResponseParameter.ERROR_URI.value());
            if (errorUriString != null && !errorUriString.isEmpty()) {
                // URI.create throws IllegalArgumentException on a malformed error_uri, and it
                // propagates out of this method.
                errorBuilder.errorUri(URI.create(errorUriString));
            }
            OIDCError oidcError = errorBuilder.build();
            builder.error(oidcError);
        } else {
            String idToken = parameterMap.get(OIDCResponseParameter.ID_TOKEN.value());
            // Without an error, an ID token is mandatory, and an empty string counts as missing.
            if (idToken == null || idToken.isEmpty()) {
                throw new IllegalArgumentException("Received non-error response from Auth Server with no IDT");
            }
            builder.identityToken(idToken);
            String expirationString = parameterMap.get(OIDCResponseParameter.IDT_EXPIRES_IN.value());
            try {
                // A missing expires_in passes null to parseLong, which throws
                // NumberFormatException and so also ends in IllegalArgumentException.
                long expiration = Long.parseLong(expirationString);
                // Example: with the clock at epoch second 1000 and expires_in "300", the stored
                // expiry is epoch second 1300. A negative value yields an instant in the past, and
                // values too large for Instant raise DateTimeException or ArithmeticException.
                builder.identityTokenExpiresAt(clock.instant().plusSeconds(expiration));

            } catch (NumberFormatException | DateTimeException | ArithmeticException e) {
                log.warn("Caught exception while parsing expires_in value: " + expirationString);
                throw new IllegalArgumentException(e);
            }
        }

        // State is copied in both branches; unlike the other parameters, an empty state string is
        // kept rather than treated as absent.
        String state = parameterMap.get(OIDCResponseParameter.STATE.value());
        if (state != null) {
            builder.state(parameterMap.get(OIDCResponseParameter.STATE.value()));
        }

        return builder.build();
    }

    @Override
    public String toString() {
        return "OIDCResponse{"
                + "identityToken=" + idToken
                + ", identityTokenExpiresIn=" + idTokenExpiresIn
                + ", accessToken=" + accessToken
                + ", error=" + error
                + ", state=" + state
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        // Two responses parsed from different URIs or requests are equal whenever their tokens,
        // expiry, error and state match.
        return o instanceof OIDCResponse
                && this.getFieldsAsList().equals(((OIDCResponse) o).getFieldsAsList());
    }

    @Override
    public int hashCode() {
        return getFieldsAsList().hashCode();
    }

    private List<Object> getFieldsAsList() {
        // Arrays.asList accepts nulls, and List equality and hashing compare element by element,
        // so absent fields compare equal to each other.
        return Arrays.asList(idToken, idTokenExpiresIn, accessToken, error, state);
    }

    /**
     * Mutable and unsynchronized. Setters for optional fields accept null, while the two required
     * setters reject it immediately.
     */
    public static final class Builder {
        private String idToken = null;
        private Instant idTokenExpiresIn = null;
        private String accessToken = null;
        private OIDCError error = null;
        private String state = null;
        private URI locationHeaderUri = null;
        private OIDCRequest oidcRequest = null;

        private Builder() {
        }

        public Builder identityToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public Builder identityTokenExpiresAt(Instant idTokenExpiresIn) {
            this.idTokenExpiresIn = idTokenExpiresIn;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder error(OIDCError error) {
            this.error = error;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder locationHeaderUri(URI locationHeaderUri) {
            this.locationHeaderUri = Objects.requireNonNull(locationHeaderUri, "locationHeaderUri");
            return this;
        }

        public Builder oidcRequest(OIDCRequest oidcRequest) {
            this.oidcRequest = Objects.requireNonNull(oidcRequest, "oidcRequest");
            return this;
        }

        public OIDCResponse build() {
            return new OIDCResponse(this);
        }
    }
}
