package com.amazon.cloudauth.client;

import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.KnownClaim;
import com.amazon.cloudauth.token.ScopeManager;
import com.amazon.cloudauth.token.validation.rules.JwtStringOrUriValidationRule;
import com.amazon.cloudauth.util.JsonUtils;
import com.amazon.cloudauth.util.StringUtils;

import java.security.Principal;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link Principal} which represents a caller of operations which have been secured using CloudAuth.
 *
 * An {@code OAuthPrincipal} always has an associated {@link JsonObject} containing the introspection response for the associated token, and a name.
 * Additional information, if present in the token introspection response, can be retrieved using the
 * {@link #getClientId()} and {@link #getScopes()} methods.
 * If no scope is associated with this token, an empty {@link Set} is returned.
 */
public class OAuthPrincipal implements Principal {

    private static final Logger log = LogManager.getLogger(OAuthPrincipal.class);

    /**
     * Shared result for inactive tokens. "active" is false and exp is the earliest epoch second,
     * so isActive and isValidFor both return false.
     */
    private static final OAuthPrincipal INACTIVE_PRINCIPAL;

    /**
     * Clock-skew allowances: up to one minute after exp and one minute before nbf still count as
     * valid.
     */
    public static final Duration MAX_SKEW_HEAD = Duration.ofMinutes(1);
    public static final Duration MAX_SKEW_TAIL = Duration.ofMinutes(1);

    private final JsonObject introspectionResponse;
    private final String name;
    private final JwtStringOrUriValidationRule stringOrUriValidator;

    static {
        INACTIVE_PRINCIPAL = new OAuthPrincipal(
            "Caller",
            JsonUtils.objectBuilder()
            .add(KnownClaim.Active.getAbbreviation(), false)
            .add(KnownClaim.ExpirationTime.getAbbreviation(), Instant.MIN.getEpochSecond())
            .build()
            );
    }

    public OAuthPrincipal(String name, JsonObject introspectionResult) {
        this.introspectionResponse = introspectionResult;
        this.name = name;
        this.stringOrUriValidator = JwtStringOrUriValidationRule.builder().build();
    }

    /**
     * Returns the principal's name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the associated introspection response
     */
    public JsonObject getIntrospectionResponse() {
        return introspectionResponse;
    }

    /**
     * @return {@code true} iff the "active" claim in the introspection token is true.
     */
    public boolean isActive() {
        // Throws if the "active" claim is absent or not a boolean. There is no false default.
        return introspectionResponse.getBoolean(KnownClaim.Active.getAbbreviation());
    }

    /**
     * @return the client id in the introspection response as an {@link Optional<String>}
     */
    public Optional<String> getClientId() {
        return getClaimAsString(KnownClaim.ClientId);
    }

    /**
     * @return the subject in the introspection response as an {@link Optional<String>}
     */
    public Optional<String> getSubject() {
        return getClaimAsString(KnownClaim.Subject);
    }

    /**
     * @return the scopes in the introspection response as an {@link Optional<String>}
     */
    public Optional<String> getScope() {
        return getClaimAsString(KnownClaim.Scope);
    }

    /**
     * @return the translated scopes from the introspection response as a {@link Set<String>}
     */
    public Set<String> getScopes() {
        var scopeString = getScope();
        if (scopeString.isPresent()) {
            return ScopeManager.scopesFromString(scopeString.get());
        }
        return Collections.emptySet();
    }

    /**
     * @return the audiences in the introspection response as a {@link Set<String>}
     * @throws IllegalStateException if the audience claim has a different type than JsonArray or JsonString
     * @throws IllegalArgumentException if the audience string is blank or not a StringOrURI
     */
    public Collection<String> getAudiences() {
        // An absent claim gives an empty set. An explicit JSON null is neither an array nor a
        // string and throws IllegalStateException below.
        Optional<JsonValue> audienceJsonValue = Optional.ofNullable(introspectionResponse.get(KnownClaim.Audience.getAbbreviation()));

        if (!audienceJsonValue.isPresent()) {
            return Collections.emptySet();
        }
        var audience = audienceJsonValue.get();

        if (audience instanceof JsonArray) {
            try {
                // getValuesAs casts lazily, so a non-string element fails while mapping, inside
                // this try. Array entries are not checked for blank or StringOrURI values, and
                // duplicates collapse into one.
                return ((JsonArray) audience)
                        .getValuesAs(JsonString.class)
                        .stream()
                        .map(JsonString::getString)
                        .collect(Collectors.toSet());
            } catch (ClassCastException e) {
                throw new IllegalStateException("Invalid audience claim", e);
            }
        } else if (audience instanceof JsonString) {
            String aud = ((JsonString) audience).getString();

            if (StringUtils.isNullEmptyOrWhitespace(aud)) {
                throw new IllegalArgumentException("Invalid audience claim (empty or whiteSpace)");
            }

            try {
                // Checks that the audience is a StringOrURI
                stringOrUriValidator.validate(aud);
            } catch (ClaimsSetException e) {
                throw new IllegalArgumentException("Invalid audience claim (not a StringOrURI)");
            }
            return Collections.singleton(aud);
        } else {
            throw new IllegalStateException("Invalid audience claim (not an array or string value)");
        }
    }

    /**
     * @return the JTI (token id) in the introspection response as an {@link Optional<String>}. Returns {@link Optional#empty()} if not present.
     */
    public Optional<String> getTokenId() {
        return getClaimAsString(KnownClaim.JwtId);
    }

    private Optional<String> getClaimAsString(KnownClaim claim) {
        if (introspectionResponse.get(claim.getAbbreviation()) == null) {
            return Optional.empty();
        }

        // A claim that is present but not a string throws ClassCastException. An empty string
        // counts as absent.
        String claimValue = introspectionResponse.getString(claim.getAbbreviation());
        if (claimValue.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(claimValue);
    }

    /**
     * Get {@code OAuthPrincipal} indicating inactive token.
     *
     * @return inactive principal
     */
    public static OAuthPrincipal inactivePrincipal() {
        return INACTIVE_PRINCIPAL;
    }

    /**
     * Both checks must pass. Type errors in exp or nbf make the principal invalid and are logged
     * instead of thrown.
     */
    public boolean isValidFor(Instant now) {
        try {
            return isExpirationTimeValidFor(now) && isNotBeforeValidFor(now);
        } catch (ClassCastException | IllegalArgumentException e) {
            log.error("Malformed introspection response [{}]", introspectionResponse, e);
            return false;
        }
    }

    private boolean isExpirationTimeValidFor(Instant now) {
        // Expiration time is REQUIRED
        var expirationTime = getInstant(KnownClaim.ExpirationTime);
        if (!expirationTime.isPresent()) {
            log.error("Expiration claim must be present in introspection response [{}]", introspectionResponse);
            return false;
        }

        // The comparison is strict. With exp at second 1000, now 1059 passes (999 is before 1000)
        // and now 1060 fails.
        return now.minus(MAX_SKEW_TAIL).isBefore(expirationTime.get());
    }

    private boolean isNotBeforeValidFor(Instant now) {
        // Not before is OPTIONAL
        var notBefore = getInstant(KnownClaim.NotBefore);
        // With nbf at second 1000, now 940 passes and 939 fails. A token with no nbf claim always
        // passes.
        return notBefore.map(instant -> !now.isBefore(instant.minus(MAX_SKEW_HEAD)))
                .orElse(true);
    }

    @Override
    public String toString() {
        // Claims are printed only for active principals. getAudiences can still throw on a
        // malformed audience claim.
        if (!isActive()) {
            return "OAuthPrincipal{active=false}";
        }

        return new StringBuilder("OAuthPrincipal{active=true, audiences=")
                .append(getAudiences()) // Returns empty collection if absent
                .append(", clientId=").append(getClientId())
                .append(", expirationTime=").append(getInstant(KnownClaim.ExpirationTime))
                .append(", notBefore=").append(getInstant(KnownClaim.NotBefore))
                .append(", scopes=").append(getScopes())
                .append(", subject=").append(getSubject())
                .append(", jwtId=").append(getTokenId())
                .append('}')
                .toString();
    }

    Optional<Instant> getInstant(KnownClaim claimName) {
        // longValue truncates fractional seconds. A claim that is not a number throws
        // ClassCastException.
        return Optional.ofNullable(introspectionResponse.getJsonNumber(claimName.getAbbreviation()))
                .map(JsonNumber::longValue)
                .map(Instant::ofEpochSecond);
    }
}
