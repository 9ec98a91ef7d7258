package com.amazon.cloudauth.token.validation;

import com.amazon.cloudauth.token.ClaimsSetException;

import javax.json.JsonObject;

/**
 * Validates that a {@link JsonObject} representing a JWT's claims set conforms
 * to a set of validation rules.
 */
public interface TokenValidator {
  /**
   * Validates that a {@link JsonObject} representing a JWT's claims set conforms
   * to a set of validation rules.
   *
   * @param claims the claims set to validate
   * @throws ClaimsSetException if the claims set is invalid according to
   * this class's rules
   */
  void validate(JsonObject claims) throws ClaimsSetException;
}
