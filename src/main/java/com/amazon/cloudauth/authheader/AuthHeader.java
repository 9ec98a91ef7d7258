package com.amazon.cloudauth.authheader;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Representation of an HTTP Auth Header entry, as parsed from a {@code WWW-Authenticate} or {@code
 * Authorization} header field.
 * <p>
 * AuthHeader values are immutable.
 * <p>
 * Its string contents are accessible via {@link #header()}.
 */
public final class AuthHeader {

    private final Map<String, String> params;
    private final String scheme;
    @Nullable
    private final String token;

    /**
     * Without a scheme, build() throws NullPointerException. Params are copied into an
     * unmodifiable map, so later builder calls cannot change this value. A builder with no params
     * yields an empty map.
     */
    private AuthHeader(final Builder builder) {
        this.scheme = Objects.requireNonNull(builder.scheme, "scheme");
        this.token = builder.token;
        if (builder.params == null) {
            this.params = Collections.emptyMap();
        } else {
            this.params = Collections.unmodifiableMap(new HashMap<>(builder.params));
        }
    }

    /**
     * Create an empty Builder to create a new value with.
     *
     * @return a new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * Empty whenever the header uses the auth-param form; the builder never allows both.
     */
    public Optional<String> getToken() {
        return Optional.ofNullable(token);
    }

    /**
     * Writes out this {@code AuthHeader} as a string value suitable for use in an HTTP header
     * field, such as {@code WWW-Authenticate} or {@code Authorization}.
     * <p>
     * This method guarantees the "normal" canonical form, whereby forms of {@code Username} and
     * {@code username} for the auth-scheme name are normalized to the proper title case {@code
     * Username}.
     * <p>
     * In addition, the {@code auth-params} are written in sorted order, so
     * {@code zea=zebra, alpha=aardvark} will be written as {@code alpha=aardvark, zea=zebra}.
     * <p>
     * These behaviors help to keep equivalent {@code AuthHeader} objects printing out with the same
     * header string.
     *
     * @return the Auth Header value
     */
    public String header() {
        // Token and params are never both set, so the token branch always wins when present. With
        // neither set, the scheme is written alone.
        if (token != null) {
            return scheme + ' ' + token;
        } else if (params.isEmpty()) {
            return scheme;
        } else {
            // Each pair is formatted first and the whole "key=value" strings are sorted. Keys are
            // already lowercase from the builder. For example, {zea=zebra, alpha="a b"} prints as
            // Scheme alpha="a b", zea=zebra.
            return scheme + ' ' + params.entrySet().stream()
                    .map(pair -> toHeaderParam(pair.getKey(), pair.getValue()))
                    .sorted()
                    .collect(Collectors.joining(", "));
        }
    }

    @Override
    public boolean equals(final Object obj) {
        // The class is final, so this getClass test behaves like instanceof. Because keys are
        // lowercased and the scheme title-cased on the way in, case variants compare equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final AuthHeader rhs = (AuthHeader) obj;

        return params.equals(rhs.params) && scheme.equals(rhs.scheme) && Objects
                .equals(token, rhs.token);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return Objects.hash(params, scheme, token);
    }

    @Override
    public String toString() {
        return "AuthHeader{" + header() + '}';
    }

    /**
     * Values that are valid tokens are written bare; everything else is quoted. The get() relies
     * on the value being quotable, which addParam enforces.
     */
    private static String toHeaderParam(final String key, final String val) {
        if (AuthHeaderParserState.isValidToken(val)) {
            return key + '=' + val;
        } else {
            return key + '=' + AuthHeaderParserState.quote(val).get();
        }
    }

    /**
     * A builder pattern for {@link AuthHeader}.
     */
    public static final class Builder {

        @Nullable
        private Map<String, String> params;
        @Nullable
        private String scheme;
        @Nullable
        private String token;

        private Builder() {
        }

        /**
         * Add a generic auth header parameter.
         * <p>
         * The name must be a valid {@code token}, the same rules as {@link
         * Builder#withScheme(String)}
         * <p>
         * The value must be either a valid {@code token} per above, or a valid {@code
         * quoted-string}.
         * <p>
         * Parameter names must be unique, regardless of case. For example, adding "foo" and then
         * later adding "FOO" will replace the earlier value with the later ones; lookups for "foo"
         * and "FOO" will both return whichever was added last.
         * <p>
         * Per the [HTTP Auth Spec], the {@code realm} parameter has special meaning, and should be
         * used to describe a logical grouping of resources.
         *
         * @param name  the name of the parameter
         * @param value the value for the parameter
         * @return this same instance
         */
        public Builder addParam(final String name, final String value) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");

            // The value needs no separate token check, because quote() rejects any string that
            // cannot appear inside a quoted-string.
            if (!AuthHeaderParserState.isValidToken(name)) {
                throw new IllegalArgumentException("param.name: invalid token");
            }

            if (!AuthHeaderParserState.quote(value).isPresent()) {
                throw new IllegalArgumentException("param.value: invalid string");
            }

            return addParamUnchecked(name, value);
        }

        /**
         * Sets the auth scheme.
         * <p>
         * If an {@code AuthHeader} already has a scheme, using this will overwrite it.
         *
         * @param scheme the auth scheme
         * @return this same instance
         */
        public Builder withScheme(final String scheme) {
            Objects.requireNonNull(scheme, "scheme");

            if (!AuthHeaderParserState.isValidToken(scheme)) {
                throw new IllegalArgumentException("scheme: invalid token");
            }

            // Stored title-cased, so "bEARER" becomes "Bearer".
            return withSchemeUnchecked(scheme);
        }

        /**
         * Sets the token for this {@code AuthHeader}, using the {@code token68} format.
         * <p>
         * If a {@code token68} is set, attempting to do call {@link #addParam(String, String)}
         * afterwards will throw an exception.
         * <p>
         * If the {@code token68} is not a valid token68 string, this will raise an {@link
         * IllegalArgumentException}.
         *
         * @param token the token to set
         * @return this same instance
         */
        public Builder withToken(final String token) {
            Objects.requireNonNull(token, "token");

            if (!AuthHeaderParserState.isValidToken68(token)) {
                throw new IllegalArgumentException("token: invalid token");
            }

            return withTokenUnchecked(token);
        }

        /**
         * Builds an {@code AuthHeader} with the elements set by this builder.
         * <p>
         * <i>Validation</i>: Requires a scheme.
         *
         * @return the new {@code AuthHeader}
         */
        public AuthHeader build() {
            // Throws NullPointerException if withScheme was never called.
            return new AuthHeader(this);
        }

        // no validation of args
        @SuppressWarnings("SameParameterValue")
        Builder addParamUnchecked(final String name, final String value) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");

            // Whichever of token or params is set first wins; the other then throws.
            if (this.token != null) {
                // token68 + auth-param is forbidden

                throw new IllegalArgumentException("token & param cannot both be set");
            }

            // Created on the first param only. A null map is what lets withTokenUnchecked accept a
            // token.
            if (this.params == null) {
                this.params = new HashMap<>();
            }

            // conversion to lowercase is to make the header() method behave more consistently but is
            // NOT required by the grammar
            this.params.put(name.toLowerCase(Locale.ROOT), value);

            return this;
        }

        Builder withSchemeUnchecked(final String scheme) {
            // Title-cases without any token check; the parser passes only strings matched as
            // TOKEN.
            this.scheme = capitalize(Objects.requireNonNull(scheme, "scheme"));

            return this;
        }

        Builder withTokenUnchecked(final String token) {
            Objects.requireNonNull(token, "token");

            if (this.params != null) {
                // token68 + auth-param is forbidden

                throw new IllegalArgumentException("token & param cannot both be set");
            }

            this.token = token;

            return this;
        }

        // title-cases the scheme name
        private static String capitalize(final String str) {
            // Empty input is returned unchanged. withScheme never passes one, since a token needs
            // at least one character.
            if (str.isEmpty()) {
                return str;
            } else {
                // Locale.ROOT keeps case mapping independent of the default locale. For example,
                // "BASIC" becomes "Basic".
                return str.substring(0, 1).toUpperCase(Locale.ROOT) + str.substring(1)
                        .toLowerCase(Locale.ROOT);
            }
        }

    }

}
