/*
 * Runs a claims set through each configured rule in turn and stops at the first rule that throws.
 * The nested builder gathers rules into a set and hands that same set to the validator it builds.
 */
package com.amazon.cloudauth.token.validation;

import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.validation.rules.ClaimsSetValidationRule;

import java.util.HashSet;
import java.util.Set;

import javax.json.JsonObject;

/**
 * Validates that a {@link JsonObject} representing a JWT's claims set conforms
 * to a set of validation rules.
 */
public class JwtTokenValidator implements TokenValidator {
  private final Set<ClaimsSetValidationRule> rules;

  public JwtTokenValidator(Set<ClaimsSetValidationRule> rules) {
    this.rules = rules;
  }

  @Override
  public void validate(JsonObject claims) throws ClaimsSetException {
    // Rules run in the set's iteration order, which a HashSet does not fix, and an empty set
    // accepts any claims.
    for (ClaimsSetValidationRule rule : rules) {
      rule.validate(claims);
    }
  }

  public static JwtTokenValidatorBuilder builder() {
    return new JwtTokenValidatorBuilder();
  }

  public static class JwtTokenValidatorBuilder implements TokenValidatorBuilder {
    private Set<ClaimsSetValidationRule> rules = new HashSet<>();

    @Override
    public TokenValidatorBuilder withValidationRule(ClaimsSetValidationRule rule) {
      rules.add(rule);
      return this;
    }

    @Override
    public TokenValidatorBuilder withValidationRules(Set<ClaimsSetValidationRule> rules) {
      rules.forEach(this::withValidationRule);
      return this;
    }

    @Override
    public TokenValidator build() {
      // The validator keeps this same set, so rules added to the builder after build() also apply
      // to it.
      return new JwtTokenValidator(rules);
    }
  }
}
