package com.amazon.cloudauth.client;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javax.json.JsonObject;

/**
 * CloudAuth discovery metadata as defined in the OIDC spec.
 * This class includes those endpoints defined by CloudAuth as extension
 * fields to the OIDC spec.
 */
class DiscoveryMetadata {
    private final URI issuer;
    private final URL authorizationEndpoint;
    private final URL tokenEndpoint;
    private final URL introspectionEndpoint;
    private final URL bootstrapEndpoint;
    private final URL jagrInfoEndpoint;
    private final URL jsonWebKeysEndpoint;

    public DiscoveryMetadata(
            final URI issuer,
            final URL authorizationEndpoint,
            final URL tokenEndpoint,
            final URL introspectionEndpoint,
            final URL bootstrapEndpoint,
            final URL jagrInfoEndpoint,
            final URL jsonWebKeysEndpoint
    ) {
        this.issuer = Objects.requireNonNull(issuer, "issuer");
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.introspectionEndpoint = introspectionEndpoint;
        this.bootstrapEndpoint = bootstrapEndpoint;
        this.jagrInfoEndpoint = jagrInfoEndpoint;
        this.jsonWebKeysEndpoint = jsonWebKeysEndpoint;
    }

    /**
     * Get the issuer for this CloudAuth Provider
     */
    public URI getIssuer() {
        return this.issuer;
    }

    public Optional<URL> getAuthorizationEndpoint() {
        return Optional.ofNullable(authorizationEndpoint);
    }

    public Optional<URL> getTokenEndpoint() {
        return Optional.ofNullable(tokenEndpoint);
    }

    public Optional<URL> getIntrospectionEndpoint() {
        return Optional.ofNullable(introspectionEndpoint);
    }

    public Optional<URL> getBootstrapEndpoint() {
        return Optional.ofNullable(bootstrapEndpoint);
    }

    public Optional<URL> getJagrInfoEndpoint() {
        return Optional.ofNullable(jagrInfoEndpoint);
    }

    public Optional<URL> getJsonWebKeysEndpoint() {
        return Optional.ofNullable(jsonWebKeysEndpoint);
    }

    /**
     * Creates a new DiscoveryMetadata instance from a JsonObject.
     * At a minimum the JsonObject must contain the 'issuer' field.
     */
    public static DiscoveryMetadata fromJson(final JsonObject json) {
        // A missing issuer throws NullPointerException with this message. An issuer that is
        // present but not valid URI syntax throws IllegalArgumentException from URI.create.
        final URI issuer = URI.create(
                Objects.requireNonNull(json.getString("issuer", null), "Metadata does not contain required issuer id.")
        );
        // getString returns the null default both when a member is missing and when it is not a
        // JSON string, so a non-string value counts as absent.
        final String authorizationEndpoint = json.getString("authorization_endpoint", null);
        final String tokenEndpoint = json.getString("token_endpoint", null);
        final String introspectionEndpoint = json.getString("introspection_endpoint", null);
        final String bootstrapEndpoint = json.getString("bootstrap_endpoint", null);
        // The JSON keys do not match the field names here: "jagrinfo_endpoint" and "jwks_uri".
        final String jagrInfoEndpoint = json.getString("jagrinfo_endpoint", null);
        final String jsonWebKeysEndpoint = json.getString("jwks_uri", null);

        // One malformed endpoint makes the whole parse fail, even when the other endpoints are
        // valid.
        return new DiscoveryMetadata(
                issuer,
                toUrl(authorizationEndpoint),
                toUrl(tokenEndpoint),
                toUrl(introspectionEndpoint),
                toUrl(bootstrapEndpoint),
                toUrl(jagrInfoEndpoint),
                toUrl(jsonWebKeysEndpoint)
        );
    }

    /**
     * @return A URL object or Null if str is null
     * @throws IllegalArgumentException if the string cannot be turned into a URL
     */
    private static URL toUrl(final String str) {
        if (str == null) {
            return null;
        }
        try {
            return new URL(str);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
