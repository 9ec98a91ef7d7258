package com.amazon.cloudauth.client;

import com.amazon.cloudauth.BearerCredentials;
import com.amazon.cloudauth.authheader.AuthHeaderParseException;
import com.amazon.cloudauth.token.TokenType;

/**
 * Wrapper around CloudAuth access tokens.
 */
@Deprecated
public final class Credentials {
    // Base implementation.
    private final BearerCredentials impl;

    private Credentials(BearerCredentials impl) {
        this.impl = impl;
    }

    /**
     * Create a new instance containing the provided token and type "Bearer".
     *
     * @param token68 A valid CloudAuth token68.
     * @return a {@link Credentials} instance.
     * @deprecated Use {@link BearerCredentials#create} instead. If you are building
     *             your own CloudAuth service requests, use {@link BearerCredentials#fromHeader}
     *             to parse the authorization header from the incoming request, and use {@link BearerCredentials#toHeaderString}
     *             to re-format them for your service request.
     */
    @Deprecated
    public static Credentials bearerToken(String token68) {
        // A null token is replaced by a fixed placeholder string, so BearerCredentials.create is
        // never given null.
        if (token68 == null) {
            token68 = "you_must_be_arest";
        }
        return new Credentials(BearerCredentials.create(token68));
    }

    /**
     * Provides a concrete instance constructed from the provided authorization header. The authorization header
     * provided should not contain the 'Authorization: ' portion.
     * Currently supported header schemes:
     * <ul>
     *     <li>Bearer</li>
     * </ul>
     *
     * @param header a valid authorization header containing credentials of a supported type
     * @return a {@link Credentials} instance for the credentials in the header
     * @throws IllegalArgumentException if the provided header is not valid or not-supported
     * @deprecated Use {@link BearerCredentials#fromHeader} instead.
     */
    @Deprecated
    public static Credentials fromHeader(final String header) throws IllegalArgumentException {
        try {
            // The checked AuthHeaderParseException becomes an unchecked IllegalArgumentException
            // and keeps its message and cause.
            return new Credentials(BearerCredentials.fromHeader(header));
        } catch (AuthHeaderParseException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * @return the name of the authorization scheme, always "Bearer".
     */
    @Deprecated
    public String scheme() {
        // Always "Bearer", because only bearer credentials can be wrapped.
        return TokenType.Bearer.name();
    }

    /**
     * Returns just the token portion of the header. The returned value is equivalent
     * to the given Bearer token
     */
    public String token() {
        return impl.getToken();
    }

    /**
     * Returns the full Authorization header value.
     */
    public String header() {
        return impl.toHeaderString();
    }

    @Override
    public boolean equals(final Object obj) {
        // Two instances are equal exactly when their wrapped credentials are equal, which keeps
        // equals consistent with hashCode.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Credentials rhs = (Credentials) obj;

        return impl.equals(rhs.impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    /**
     * Get the base implementation class.
     */
    public BearerCredentials asBase() {
        return impl;
    }
}
