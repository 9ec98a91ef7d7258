package com.amazon.cloudauth;

import com.amazon.cloudauth.authheader.AuthHeader;
import com.amazon.cloudauth.authheader.AuthHeaderParseException;
import com.amazon.cloudauth.authheader.AuthHeaderParser;
import com.amazon.cloudauth.logging.LogSanitizer;
import com.amazon.cloudauth.token.TokenType;

/**
 * Bearer credentials, as sent in an {@code Authorization} header: {@code Bearer <token>}.
 */
public final class BearerCredentials {

    private final AuthHeader header;

    private BearerCredentials(final AuthHeader header) {
        this.header = header;
    }

    /**
     * @throws IllegalArgumentException if the token is not a valid token68
     */
    public static BearerCredentials create(final String token) {
        return new BearerCredentials(AuthHeader.builder().withScheme(TokenType.Bearer.name()).withToken(token).build());
    }

    /**
     * @throws AuthHeaderParseException if the header is not well formed, or not Bearer credentials
     */
    public static BearerCredentials fromHeader(final String header) throws AuthHeaderParseException {
        AuthHeader parsed = AuthHeaderParser.parseCredentials(header);
        if (!parsed.getScheme().equals(TokenType.Bearer.name()) || !parsed.getToken().isPresent()) {
            throw new AuthHeaderParseException("Not Bearer credentials", 0);
        }
        return new BearerCredentials(parsed);
    }

    public String getToken() {
        return header.getToken().get();
    }

    public String toHeaderString() {
        return header.header();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof BearerCredentials && header.equals(((BearerCredentials) o).header);
    }

    @Override
    public int hashCode() {
        return header.hashCode();
    }

    @Override
    public String toString() {
        return "BearerCredentials{" + LogSanitizer.getTokenIdentifier(getToken()) + '}';
    }
}
