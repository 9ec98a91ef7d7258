package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.ClaimsSetException.ClaimsSetError;
import com.amazon.cloudauth.token.KnownClaim;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Validates that at least one audience in a {@code JsonObject}
 * is a member of a configured audiences set. If no audiences set
 * is configured, any audience can be specified.
 */
public class AudienceValidationRule implements ClaimsSetValidationRule {
  /**
   * An empty set skips the membership check; every audience must still be present and well formed.
   */
  private final Set<String> audiences;
  private final JwtStringOrUriValidationRule uriValidator;

  public AudienceValidationRule() {
    this(Collections.emptySet());
  }

  public AudienceValidationRule(Set<String> audiences) {
    this.audiences = audiences;
    // Strict mode makes every audience parse as a java.net.URI, not only values containing ':'; a
    // parse failure reports InvalidAudience.
    this.uriValidator = JwtStringOrUriValidationRule.builder()
        .withStrictUri(true)
        .withErrorIfMissingOrInvalid(ClaimsSetError.InvalidAudience)
        .build();
  }

  /**
   * Validates that at least one audience in a {@link JsonObject} is an element
   * of a configured audience set.
   *
   * <p>If an audience set is not configured, any audience is accepted.</p>
   *
   * @param claims the claims set to validate
   * @throws ClaimsSetException if the audience claim contained in the claims
   * set is invalid according to this class's rules.
   */
  @Override
  public void validate(JsonObject claims) throws ClaimsSetException {
    Set<String> tokenAudiences = getTokenAudiences(claims);
    boolean inAudience = false;
    for (String audience : tokenAudiences) {
      // Syntax is checked on every audience, even after a match is found, so one malformed entry
      // fails the whole claim.
      uriValidator.validate(audience);
      inAudience = inAudience || audiences.contains(audience);
    }
    // Example: aud ["a","b"] against {"b"} passes, against {"c"} throws NotMemberOfAudience, and
    // against an empty set passes.
    if (!inAudience && !audiences.isEmpty()) {
      throw new ClaimsSetException(ClaimsSetError.NotMemberOfAudience);
    }
  }

  private Set<String> getTokenAudiences(JsonObject claims) throws ClaimsSetException {
    JsonValue audienceClaim = claims.get(KnownClaim.Audience.getAbbreviation());
    if (audienceClaim == null) {
      // Missing audience is an error
      throw new ClaimsSetException(ClaimsSetError.MissingClaim);
    } else if (audienceClaim instanceof JsonString) {
      // Audience as a string is valid case, create a Set with a single value
      JsonString audience = (JsonString) audienceClaim;
      return Collections.singleton(audience.getString());
    } else if (audienceClaim instanceof JsonArray) {
      // Audience as an array is a valid case, load each value into a HashSet
      JsonArray audiences = (JsonArray) audienceClaim;
      if (audiences.isEmpty()) {
        // Empty audience is an error
        throw new ClaimsSetException(ClaimsSetError.InvalidAudience);
      }
      Set<String> auds = new HashSet<>();
      for (int i = 0; i < audiences.size(); i++) {
        // Duplicate entries collapse; a non-string element is an invalid audience.
        if (!(audiences.get(i) instanceof JsonString)) {
          throw new ClaimsSetException(ClaimsSetError.InvalidAudience);
        }
        auds.add(audiences.getString(i));
      }
      return auds;
    } else {
      // Invalid, accept nothing
      throw new ClaimsSetException(ClaimsSetError.InvalidAudience);
    }
  }
}
