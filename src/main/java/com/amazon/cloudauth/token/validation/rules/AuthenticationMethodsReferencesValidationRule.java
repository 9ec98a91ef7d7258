/*
 * Accepts a claims set only when its amr claim is a non-empty array of strings, each equal to the
 * text of some AmrClaimValue constant.
 */
package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.token.AmrClaimValue;
import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.ClaimsSetException.ClaimsSetError;
import com.amazon.cloudauth.token.KnownClaim;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.JsonArray;
import javax.json.JsonObject;

public class AuthenticationMethodsReferencesValidationRule
    implements ClaimsSetValidationRule {
  /**
   * Text form of every AmrClaimValue constant, built once when the class loads.
   */
  private static final Set<String> validAmrs =
      Stream
          .of(AmrClaimValue.values())
          .map(AmrClaimValue::toString)
          .collect(Collectors.toSet());

  @Override
  public void validate(JsonObject claims) throws ClaimsSetException {
    Set<String> tokenAmrs = getTokenAuthenticationMethodsReferences(claims);
    // One unknown entry fails the whole claim, so an array holding a constant's text plus any
    // unknown string is rejected.
    if (tokenAmrs.stream().allMatch(validAmrs::contains)) {
      return;
    } else {
      throw new ClaimsSetException(ClaimsSetError.InvalidAuthenticationMethodsReferences);
    }
  }

  private Set<String> getTokenAuthenticationMethodsReferences(JsonObject claims)
      throws ClaimsSetException {
    try {
      // getJsonArray gives null when the key is absent and throws ClassCastException when the
      // value, JSON null included, is not an array.
      JsonArray amr =
          claims.getJsonArray(KnownClaim.AuthenticationMethodsReferences.getAbbreviation());
      if (amr == null) {
        throw new ClaimsSetException(ClaimsSetError.MissingClaim);
      }
      if (amr.isEmpty()) {
        // Empty AMR is an error
        throw new ClaimsSetException(ClaimsSetError.InvalidAuthenticationMethodsReferences);
      }
      Set<String> amrSet = new HashSet<>();
      for (int i = 0; i < amr.size(); i++) {
        // Duplicate entries collapse, and a non-string element makes getString throw
        // ClassCastException, which is reported below as an invalid claim.
        amrSet.add(amr.getString(i));
      }
      return amrSet;
    } catch (ClassCastException e) {
      throw new ClaimsSetException(ClaimsSetError.InvalidAuthenticationMethodsReferences);
    }
  }
}
