package com.amazon.cloudauth;

import com.amazon.cloudauth.authheader.AuthHeader;
import com.amazon.cloudauth.authheader.AuthHeaderParseException;
import com.amazon.cloudauth.authheader.AuthHeaderParser;
import com.amazon.cloudauth.token.ScopeManager;
import com.amazon.cloudauth.token.TokenType;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A Bearer challenge, as sent in a {@code WWW-Authenticate} header: the realm, the issuer of the
 * tokens the resource accepts ({@code iss}), the scopes it asks for, and an optional error.
 */
public final class BearerChallenge {

    public static final String REALM = "realm";
    public static final String ISSUER = "iss";
    public static final String SCOPE = "scope";
    public static final String ERROR = "error";
    public static final String ERROR_DESCRIPTION = "error_description";
    public static final String ERROR_URI = "error_uri";
    private static final List<String> KNOWN_PARAMS = Arrays.asList(REALM, ISSUER, SCOPE, ERROR, ERROR_DESCRIPTION, ERROR_URI);

    private final AuthHeader header;

    private BearerChallenge(final AuthHeader header) {
        this.header = header;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The first Bearer challenge of a {@code WWW-Authenticate} header value.
     *
     * @throws AuthHeaderParseException if the header is not well formed
     * @throws NoSuchElementException if it holds no Bearer challenge
     */
    public static BearerChallenge fromHeader(final String header) {
        return new BearerChallenge(AuthHeaderParser.parseChallenges(header).stream()
                .filter(challenge -> challenge.getScheme().equals(TokenType.Bearer.name()))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("No Bearer challenge in: " + header)));
    }

    private String param(final String name) {
        return header.getParams().get(name);
    }

    public String getRealm() {
        return param(REALM);
    }

    public URI getIssuer() {
        return param(ISSUER) == null ? null : URI.create(param(ISSUER));
    }

    /**
     * The requested scopes; empty when the challenge names none.
     */
    public Set<String> getScopes() {
        return param(SCOPE) == null ? ScopeManager.emptyScope() : ScopeManager.scopesFromString(param(SCOPE));
    }

    public Optional<String> getError() {
        return Optional.ofNullable(param(ERROR));
    }

    public Optional<String> getErrorDescription() {
        return Optional.ofNullable(param(ERROR_DESCRIPTION));
    }

    public Optional<URI> getErrorUri() {
        return Optional.ofNullable(param(ERROR_URI)).map(URI::create);
    }

    public Map<String, String> getAllParams() {
        return header.getParams();
    }

    /**
     * The parameters other than realm, issuer, scope and the error ones.
     */
    public Map<String, String> getAdditionalParams() {
        Map<String, String> additional = new HashMap<>(header.getParams());
        additional.keySet().removeAll(KNOWN_PARAMS);
        return additional;
    }

    public String toHeaderString() {
        return header.header();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof BearerChallenge && header.equals(((BearerChallenge) o).header);
    }

    @Override
    public int hashCode() {
        return header.hashCode();
    }

    @Override
    public String toString() {
        return "BearerChallenge{" + toHeaderString() + '}';
    }

    /**
     * Builds a challenge; a null value leaves its parameter out.
     */
    public static final class Builder {
        private final AuthHeader.Builder header = AuthHeader.builder().withScheme(TokenType.Bearer.name());

        private Builder() {
        }

        public Builder with(final String name, final String value) {
            if (value != null) {
                header.addParam(name, value);
            }
            return this;
        }

        public Builder withIssuer(final URI issuer) {
            return with(ISSUER, issuer == null ? null : issuer.toString());
        }

        public Builder withRealm(final String realm) {
            return with(REALM, realm);
        }

        public Builder withScopes(final Set<String> scopes) {
            return with(SCOPE, scopes == null || scopes.isEmpty() ? null : ScopeManager.toString(scopes));
        }

        public Builder withError(final String error) {
            return with(ERROR, error);
        }

        public BearerChallenge build() {
            return new BearerChallenge(header.build());
        }
    }
}
