package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.token.ClaimsSetException;

import javax.json.JsonObject;

/**
 * Part of the default access and assertion sets; passes every claims set.
 */
public class JwtIdValidationRule implements ClaimsSetValidationRule {
  // JWT ID is not checked, so every claims set passes
  @Override
  public void validate(JsonObject claims) throws ClaimsSetException {
    // no-op
  }
}
