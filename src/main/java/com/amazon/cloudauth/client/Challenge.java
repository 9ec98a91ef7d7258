/*
 * Deprecated wrapper around BearerChallenge that keeps an older string-based API. Getters delegate
 * to the wrapped instance, and the Builder forwards to a BearerChallenge.Builder. Only the Bearer
 * scheme is accepted. fromHeader rethrows parse failures as IllegalArgumentException, and asBase
 * exposes the wrapped object to newer callers such as ChallengeHandler. Equality, hashing and
 * toString delegate as well.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.authheader.AuthHeaderParseException;
import com.amazon.cloudauth.token.ScopeManager;
import com.amazon.cloudauth.token.TokenType;

import java.net.URI;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Represents the information in the WWW-Authenticate header.
 *
 */
@Deprecated
public final class Challenge {
    @Deprecated
    public static final String BEARER = TokenType.Bearer.name();

    private final BearerChallenge impl;

    private Challenge(final BearerChallenge impl) {
        this.impl = impl;
    }

    @Deprecated
    public static Builder bearer() {
        return withParams(TokenType.Bearer.name());
    }

    @Deprecated
    public static Builder withParams(String scheme) {
        Objects.requireNonNull(scheme, "scheme");
        // The match ignores case, so "bearer" and "BEARER" pass while "Basic" is rejected. The
        // scheme is only checked, not stored.
        if (!scheme.equalsIgnoreCase(TokenType.Bearer.name())) {
            throw new IllegalArgumentException("Only the scheme Bearer is allowed");
        }
        return new Builder();
    }

    @Deprecated
    public static Challenge fromHeader(final String header) throws IllegalArgumentException {
        try {
            // Both caught exception types become IllegalArgumentException, keeping the original
            // message and the original exception as cause.
            return new Challenge(BearerChallenge.fromHeader(header));
        } catch (AuthHeaderParseException | NoSuchElementException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String getRealm() {
        return impl.getRealm();
    }

    @Deprecated
    public String getIss() {
        return getIssuer().toString();
    }

    public URI getIssuer() {
        return impl.getIssuer();
    }

    @Deprecated
    public String getScope() {
        // Joins the scope set into one string through ScopeManager.
        return ScopeManager.toString(getScopes());
    }

    public Set<String> getScopes() {
        return impl.getScopes();
    }

    public Optional<String> getError() {
        return impl.getError();
    }

    public Optional<String> getErrorDescription() {
        return impl.getErrorDescription();
    }

    public Optional<URI> getErrorUri() {
        return impl.getErrorUri();
    }

    @Deprecated
    public String scheme() {
        return TokenType.Bearer.name();
    }

    @Deprecated
    public Map<String, String> params() {
        return impl.getAllParams();
    }

    public Map<String, String> getAdditionalParams() {
        return impl.getAdditionalParams();
    }

    public String header() {
        return impl.toHeaderString();
    }

    public BearerChallenge asBase() {
        return impl;
    }

    public static class Builder {
        /**
         * All builder state lives in this BearerChallenge.Builder, and each build() call wraps
         * whatever it currently holds.
         */
        private final BearerChallenge.Builder impl = BearerChallenge.builder();

        private Builder() {
        }

        public Builder withScope(final String scope) {
            // Null is rejected with NullPointerException; the string is then parsed into a set by
            // ScopeManager.
            return withScopes(ScopeManager.scopesFromString(Objects.requireNonNull(scope, "scope")));
        }

        public Builder withScopes(final Set<String> scopes) {
            impl.withScopes(scopes);
            return this;
        }

        public Builder withIssuer(final String issuer) {
            // URI.create throws IllegalArgumentException for a malformed issuer.
            impl.withIssuer(URI.create(issuer));
            return this;
        }

        public Builder withRealm(final String realm) {
            impl.withRealm(realm);
            return this;
        }

        public Builder withError(final String errorMessage) {
            impl.withError(errorMessage);
            return this;
        }

        public Builder with(final String name, final String value) {
            impl.with(name, value);
            return this;
        }

        public Challenge build() {
            return new Challenge(impl.build());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Challenge challenge = (Challenge) o;
        // Two Challenges are equal exactly when their wrapped BearerChallenges are equal. The
        // getClass check means a bare BearerChallenge never equals a Challenge.
        return impl.equals(challenge.impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
