package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.client.OAuthPrincipal;
import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.ClaimsSetException.ClaimsSetError;
import com.amazon.cloudauth.token.KnownClaim;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.time.Clock;
import java.time.Instant;

import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;

/**
 * exp is required and nbf optional; both limits are widened by skew allowances taken from
 * OAuthPrincipal.
 */
public class ClaimsSetTimeRangeValidationRule implements ClaimsSetValidationRule {

  private final Clock clock;

  public ClaimsSetTimeRangeValidationRule(Clock clock) {
    this.clock = clock;
  }

  /**
   * Validates that a JWT token's time claims exist and are within acceptable ranges for a given
   * Clock.
   *
   * @param claims a {@code JsonObject} to validate
   * @throws ClaimsSetException if the time claims are not valid according to this class's rules
   */
  @Override
  public void validate(JsonObject claims) throws ClaimsSetException {
    // The clock is read once so both checks compare against the same instant.
    Instant now = clock.instant();

    Instant expirationTime = getInstant(claims, KnownClaim.ExpirationTime,
        ClaimsSetError.MissingClaim);
    // The bound is exclusive: with exp 1000 and a tail of 60 seconds, now 1059 passes and 1060
    // throws Expired.
    if (now.isBefore(expirationTime.plus(OAuthPrincipal.MAX_SKEW_TAIL))) {
      // Not expired yet.
    } else {
      throw new ClaimsSetException(ClaimsSetError.Expired);
    }

    Instant notBefore = getInstantOptional(claims, KnownClaim.NotBefore);
    if (notBefore != null) {
      // notBefore is optional
      if (now.isBefore(notBefore.minus(OAuthPrincipal.MAX_SKEW_HEAD))) {
        throw new ClaimsSetException(ClaimsSetError.BeforeNotBeforeTime);
      }
    }
  }

  /**
   * Returns a non-null {@code Instant} instance from a {@link JsonObject}.
   *
   * @throws ClaimsSetException if the Json value is null or not a {@link javax.json.JsonNumber}
   */
  private static Instant getInstant(JsonObject tokenClaims, KnownClaim claimName,
      ClaimsSetError errorIfNull) throws ClaimsSetException {
    Instant instant = getInstantOptional(tokenClaims, claimName);
    if (instant == null) {
      throw new ClaimsSetException(errorIfNull);
    }
    return instant;
  }

  /**
   * Extracts an {@link Instant} from a {@link JsonObject}. The expected field type is
   * {@link javax.json.JsonNumber}. All other cases return {@code null}.
   *
   * @return {@code null} if the field does not exist, no value or not a number type
   */
  @Nullable
  private static Instant getInstantOptional(
      JsonObject tokenClaims, KnownClaim claimName) {
    JsonValue value = tokenClaims.get(claimName.getAbbreviation());
    // A non-numeric value reads as absent: exp then fails as MissingClaim, while a non-numeric nbf
    // is skipped.
    if (value == null || value.getValueType() != ValueType.NUMBER) {
      return null;
    }
    return instantFromJsonNumber((JsonNumber) value);
  }

  private static Instant instantFromJsonNumber(JsonNumber epochSecond) {
    // longValue truncates any fraction, so 1000.9 becomes second 1000.
    return Instant.ofEpochSecond(epochSecond.longValue());
  }
}
