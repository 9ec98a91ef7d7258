package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.ClaimsSetException.ClaimsSetError;
import com.amazon.cloudauth.token.KnownClaim;
import com.amazon.cloudauth.token.ScopeException;
import com.amazon.cloudauth.token.ScopeManager;
import com.amazon.cloudauth.util.ImmutableCopy;

import java.util.Collections;
import java.util.Set;

import javax.json.JsonObject;

/**
 * Reads the scope claim as one string split by ScopeManager; with an empty required set any
 * well-formed scope, or none, is accepted.
 */
public class ScopeValidationRule implements ClaimsSetValidationRule {

  private final Set<String> requiredScopes;
  private final JwtStringOrUriValidationRule uriValidator;

  /**
   * Performs scope-based endpoint authorization (does not check that the token is scoped to
   * include specific audiences). Any well-formed scope is accepted, as is a missing scope.
   */
  public ScopeValidationRule() {
    this(Collections.emptySet());
  }

  /**
   * Performs scope-based endpoint authorization (does not check that the token is scoped to
   * include specific audiences). A token must contain at least one scope matching the
   * provided set of {@link String} scopes.
   *
   * @param requiredScopes set of required scopes (tokens must contain at least one)
   */
  public ScopeValidationRule(Set<String> requiredScopes) {
    this.requiredScopes = ImmutableCopy.ofSet(requiredScopes);
    // No claim name is set because only validate(String) is called; defaults keep strict mode, so
    // each scope must parse as a URI or InvalidScope is thrown.
    this.uriValidator = JwtStringOrUriValidationRule.builder()
        .withErrorIfMissingOrInvalid(ClaimsSetError.InvalidScope)
        .build();
  }

  /**
   * Validates that at least one {@link String} scope in a {@link JsonObject} is a
   * member of the configured scopes set, or accepts any scope if none are configured.
   *
   * <p>Invalid scopes in a request parameter cause validation errors, as do missing
   * scopes if it is required.</p>
   *
   * @param claims the claims set to validate
   * @throws ClaimsSetException if the scope string contained in the claims set
   * is invalid according to this class's rules
   */
  @Override
  public void validate(JsonObject claims) throws ClaimsSetException {
    String tokenScopeString = getTokenScopeString(claims);
    // Null here means only that the key is absent; a present but unreadable value has already
    // thrown InvalidScope.
    if (tokenScopeString == null) {
      // Scope claim is missing, did we expect it to be non-null?
      if (requiredScopes.isEmpty()) {
        // Accept null value only if requiredScopes is expecting an empty scope
        return;
      } else {
        // Required scopes were specified, throw error.
        throw new ClaimsSetException(ClaimsSetError.InsufficientScope);
      }
    } else {
      // Validate the format of tokenScopeString
      validateScopeString(tokenScopeString);
      // Grab the scopes, and add them to the set
      Set<String> tokenScopes = ScopeManager.scopesFromString(tokenScopeString);
      // The whole string's format was checked above; each split scope is then checked for URI
      // syntax on its own.
      for (String scope : tokenScopes) {
        uriValidator.validate(scope);
      }

      if (requiredScopes.isEmpty()) {
        // Expected any scope to be accepted
        return;
      } else if (tokenScopes.stream().anyMatch(requiredScopes::contains)) {
        // At least one required scope was present
        return;
      } else {
        throw new ClaimsSetException(ClaimsSetError.InsufficientScope);
      }
    }
  }

  /**
   * Get the scope string from the tokenClaims. Only returns {@code null} or a {@link String}.
   * Non-null, non-string values throw a {@link ClaimsSetException}.
   *
   * @param claims the {@link JsonObject} containing token information
   * @return the scope claim, or null if it doesn't exist
   * @throws ClaimsSetException if the scope claim exists, but is not a String value
   */
  private String getTokenScopeString(JsonObject claims) throws ClaimsSetException {
    try {
      // Only an absent key counts as no scope; a JSON null or non-string value falls through to
      // InvalidScope.
      if (claims.containsKey(KnownClaim.Scope.getAbbreviation())) {
        String scope = claims.getString(KnownClaim.Scope.getAbbreviation());
        if (scope != null) {
          return scope;
        }
      } else {
        // scope field doesn't exist, treat it the same as if it were null
        return null;
      }
    } catch (ClassCastException e) {
      // scope field isn't a string type, wrong-type error is handled below
    }

    // Reached only when the key exists but no string value could be read from it.
    throw new ClaimsSetException(ClaimsSetError.InvalidScope);
  }

  /**
   * Same format check as the factory in ClaimsSetValidationRules, but reported as
   * ClaimsSetException InvalidScope rather than IllegalArgumentException.
   */
  private void validateScopeString(String scopeString) throws ClaimsSetException {
    try {
      ScopeManager.validateScopeString(scopeString);
    } catch (ScopeException e) {
      throw new ClaimsSetException(ClaimsSetError.InvalidScope);
    }
  }
}
