/*
 * Contract for collecting claims-set rules through chained calls and turning them into a
 * TokenValidator with build().
 */
package com.amazon.cloudauth.token.validation;

import com.amazon.cloudauth.token.validation.rules.ClaimsSetValidationRule;

import java.util.Set;

public interface TokenValidatorBuilder {
  TokenValidatorBuilder withValidationRule(ClaimsSetValidationRule rule);
  TokenValidatorBuilder withValidationRules(Set<ClaimsSetValidationRule> rules);
  TokenValidator build();
}
