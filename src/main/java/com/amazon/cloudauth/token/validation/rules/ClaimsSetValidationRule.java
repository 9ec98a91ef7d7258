/*
 * One check on a claims set: returning normally accepts it, and throwing ClaimsSetException
 * rejects it.
 */
package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.token.ClaimsSetException;

import javax.json.JsonObject;

public interface ClaimsSetValidationRule {
  void validate(JsonObject claims) throws ClaimsSetException;
}
