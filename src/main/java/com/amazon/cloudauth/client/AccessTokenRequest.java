/*
 * Immutable value holding what is needed to ask an authorization server for a token: grant type,
 * optional assertion, issuer, scopes, host and realm. fromChallenge copies issuer, realm and
 * scopes out of a parsed BearerChallenge and adds the caller's host and grant type through the
 * Builder. Null checks run twice: each Builder setter rejects null at once, and the constructor
 * rechecks so that a field never set fails at build(). Only assertion may be null. Equality,
 * hashing and toString all derive from one ordered field list.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.BearerChallenge;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Data from the WWW-Authenticate header that is needed to connect to the
 * corresponding AS.
 *
 */
public final class AccessTokenRequest {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The recheck catches setters that were never called. For example,
     * builder().grantType(g).build() passes grantType, skips assertion and then throws "Null value
     * for AccessTokenRequest.issuer", because fields are checked in this order.
     */
    private AccessTokenRequest(final Builder builder) {
        this.grantType = checkNonNull(builder.grantType, "grantType");
        this.assertion = builder.assertion;
        this.issuer = checkNonNull(builder.issuer, "issuer");
        this.scopes = checkNonNull(builder.scopes, "scopes");
        this.host = checkNonNull(builder.host, "host");
        this.realm = checkNonNull(builder.realm, "realm");
    }

    /**
     * With no assertion, assertion() on the result returns Optional.empty().
     */
    static AccessTokenRequest fromChallenge(final BearerChallenge challenge, final String host, final URI grantType) {
        return fromChallenge(challenge, host, grantType, null);
    }

    /**
     * If the challenge returns null for issuer, realm or scopes, the matching builder setter
     * throws IllegalArgumentException before build is reached.
     */
    static AccessTokenRequest fromChallenge(BearerChallenge challenge, String host, URI grantType,
            @Nullable String assertion) {
        URI issuer = challenge.getIssuer();
        String realm = challenge.getRealm();
        Set<String> scopes = challenge.getScopes();

        return builder()
                .grantType(grantType)
                .host(host)
                .issuer(issuer)
                .scope(scopes)
                .realm(realm)
                .assertion(assertion)
                .build();
    }

    public URI grantType() {
        return grantType;
    }

    public Optional<String> assertion() {
        return Optional.ofNullable(assertion);
    }

    public URI issuer() {
        return issuer;
    }

    /**
     * The set is stored as the builder received it, without a copy, so later changes made through
     * the caller's reference show here.
     */
    public Set<String> scopes() {
        return scopes;
    }

    public String host() {
        return host;
    }

    public String realm() {
        return realm;
    }

    @Override
    public String toString() {
        return "AccessTokenRequest " + getFieldsAsList();
    }

    @Override
    public boolean equals(final Object o) {
        // Compares the two field lists with List.equals, which handles a null assertion. Scopes
        // are compared as sets, so their order does not matter.
        return o instanceof AccessTokenRequest && getFieldsAsList().equals(((AccessTokenRequest) o).getFieldsAsList());
    }

    @Override
    public int hashCode() {
        return getFieldsAsList().hashCode();
    }

    private final URI grantType;
    private final @Nullable String assertion;
    private final URI issuer;
    private final Set<String> scopes;
    private final String host;
    private final String realm;

    /**
     * The order here fixes the toString output. A new field left out of this list is ignored by
     * equals and hashCode.
     */
    private List<Object> getFieldsAsList() {
        return Arrays.asList(grantType, assertion, issuer, scopes, host, realm);
    }

    public static final class Builder {
        private Builder() {
        }

        private URI grantType = null;
        private String assertion = null;
        private URI issuer = null;
        private Set<String> scopes = null;
        private String host = null;
        private String realm = null;

        public Builder grantType(final URI grantType) {
            this.grantType = checkNonNull(grantType, "grantType");
            return this;
        }

        /**
         * Unlike the other setters, this accepts null, which clears an assertion set earlier.
         */
        public Builder assertion(final @Nullable String assertion) {
            this.assertion = assertion;
            return this;
        }

        public Builder issuer(final URI issuer) {
            this.issuer = checkNonNull(issuer, "issuer");
            return this;
        }

        public Builder scope(final Set<String> scopes) {
            this.scopes = checkNonNull(scopes, "scopes");
            return this;
        }

        public Builder host(final String host) {
            this.host = checkNonNull(host, "host");
            return this;
        }

        public Builder realm(final String realm) {
            this.realm = checkNonNull(realm, "realm");
            return this;
        }

        public AccessTokenRequest build() {
            return new AccessTokenRequest(this);
        }
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException, naming the field in the
     * message.
     */
    private static <T> T checkNonNull(T x, String name) {
        if (null == x) {
            throw new IllegalArgumentException("Null value for AccessTokenRequest." + name);
        }
        return x;
    }

}
