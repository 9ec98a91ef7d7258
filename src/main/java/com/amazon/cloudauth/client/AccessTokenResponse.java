/*
 * Parses and holds an authorization server's token reply: token string, token type, lifetime,
 * granted scopes and the raw JSON object. fromJson validates the required fields and throws
 * IllegalArgumentException for missing or bad values. It then resolves scopes against those that
 * were requested. The constructor rejects nulls and wraps scopes in a read-only view. toString
 * masks the token through LogSanitizer and leaves out the raw JSON.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.logging.LogSanitizer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;

/**
 * Represents the data we get back from an AS.
 *
 * Scopes come from the response if explicitly set (it's optional), else the requested scopes are used.
 *
 */
public final class AccessTokenResponse {
    private final String accessToken;
    private final String tokenType;
    private final Duration expiresIn;
    private final Set<String> scopes;
    private final JsonObject json;

    AccessTokenResponse(final String accessToken, final String tokenType, final Duration expiresIn,
            final Set<String> scopes, final JsonObject json) {
        this.accessToken = Objects.requireNonNull(accessToken, "accessToken");
        this.tokenType = Objects.requireNonNull(tokenType, "tokenType");
        this.expiresIn = Objects.requireNonNull(expiresIn, "expiresIn");
        // Scopes are exposed as an un-modifiable view.
        this.scopes = Objects.requireNonNull(Collections.unmodifiableSet(scopes), "scopes");
        this.json = Objects.requireNonNull(json, "json");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public Duration getExpiresIn() {
        return expiresIn;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public JsonObject getJson() {
        return json;
    }

    public static AccessTokenResponse fromJson(JsonObject jsonResponse) {
        // Passes no requested scopes, so getScopeSet returns an empty set whatever the reply's
        // scope field holds.
        return fromJson(jsonResponse, Collections.emptySet());
    }

    public static AccessTokenResponse fromJson(JsonObject jsonResponse, Set<String> requestedScopes) {
        String accessToken = requireNonBlankString(jsonResponse, "access_token");
        String tokenType = requireNonBlankString(jsonResponse, "token_type");
        // The value is in seconds; for example, 3600 becomes Duration PT1H.
        int expiresIn = requirePositiveNonZeroInt(jsonResponse, "expires_in");
        Set<String> scopes = getScopeSet(jsonResponse, requestedScopes);
        return new AccessTokenResponse(accessToken, tokenType, Duration.ofSeconds(expiresIn), scopes, jsonResponse);
    }

    private static String requireNonBlankString(JsonObject json, String name) {
        JsonString value = json.getJsonString(name);
        // Only an empty string is rejected, so a value of spaces passes. javax.json's
        // getJsonString throws ClassCastException when the field exists but is not a string.
        if (value == null || value.getString().isEmpty()) {
            throw new IllegalArgumentException("Missing or empty field: " + name);
        }
        return value.getString();
    }

    private static int requirePositiveNonZeroInt(JsonObject json, String name) {
        JsonNumber value = json.getJsonNumber(name);
        // Rejects absent values, 0, -5 and 3600.5. A whole number beyond int range, such as
        // 3000000000, is integral, so intValueExact throws ArithmeticException instead of reaching
        // the IllegalArgumentException.
        if (value == null || !value.isIntegral() || value.intValueExact() <= 0) {
            throw new IllegalArgumentException("Missing, non integer or zero field: " + name);
        }
        return value.intValue();
    }

    private static Set<String> getScopeSet(JsonObject jsonResponse, Set<String> requestedScopes) {
        // This check comes before the reply is read, so with no requested scopes any scope the
        // server granted is ignored.
        if (requestedScopes.isEmpty()) {
            return Collections.emptySet();
        }
        // With a default, javax.json returns null both when scope is absent and when it is not a
        // string, so either case falls back to the requested scopes.
        String scopeString = jsonResponse.getString("scope", null);
        if (scopeString == null) {
            // No scope in the response: fall back to a copy of the requested scopes
            return new HashSet<>(requestedScopes);
        }
        // An empty string means the server granted nothing, which differs from an absent field.
        if (scopeString.isEmpty()) {
            return Collections.emptySet();
        }
        // Splits on single spaces: "read write" gives {read, write}. A double space, as in "a  b",
        // yields ["a","","b"], so the set holds an empty string.
        return Arrays.stream(scopeString.split(" ")).collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccessTokenResponse that = (AccessTokenResponse) o;
        // The raw JSON is compared too, so two replies with the same fields but different extra
        // members are not equal.
        return Objects.equals(accessToken, that.accessToken)
            && Objects.equals(tokenType, that.tokenType)
            && Objects.equals(expiresIn, that.expiresIn)
            && Objects.equals(scopes, that.scopes)
            && Objects.equals(json, that.json);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessToken, tokenType, expiresIn, scopes, json);
    }

    @Override
    public String toString() {
        return "AccessTokenResponse{"
            + "accessToken=" + LogSanitizer.getTokenIdentifier(accessToken)
            + ", tokenType=" + tokenType
            + ", expiresIn=" + expiresIn
            + ", scopes=" + scopes
            + "}";
    }
}
