package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.token.ClaimsSetException.ClaimsSetError;
import com.amazon.cloudauth.token.KnownClaim;
import com.amazon.cloudauth.token.ScopeException;
import com.amazon.cloudauth.token.ScopeManager;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.time.Clock;
import java.util.HashSet;
import java.util.Set;

/**
 * Static factories for single rules and for the default rule sets of access, identity and
 * assertion tokens.
 */
public class ClaimsSetValidationRules {

  public static ClaimsSetValidationRule newAudienceValidationRule(Set<String> audiences) {
    return new AudienceValidationRule(audiences);
  }

  public static ClaimsSetValidationRule newClientIdValidationRule() {
    // No expected value, so any client_id that parses as a URI passes; a missing claim reports
    // MissingClaim, a non-string or unparsable value InvalidClientId.
    return newStringOrUriValidationRule(KnownClaim.ClientId,
        null,
        ClaimsSetError.InvalidClientId,
        ClaimsSetError.InvalidToken);
  }

  public static ClaimsSetValidationRule newIssuerValidationRule(String issuer) {
    // The issuer must equal this string exactly; passing null leaves only the presence and
    // URI-syntax checks.
    return newStringOrUriValidationRule(KnownClaim.Issuer,
        issuer,
        ClaimsSetError.InvalidIssuer,
        ClaimsSetError.IncorrectIssuer);
  }

  public static ClaimsSetValidationRule newJwtIdValidationRule() {
    return new JwtIdValidationRule();
  }

  /**
   * A null scope yields a rule accepting any well-formed scope or none. A malformed scope string
   * fails here, at construction, with IllegalArgumentException, not later during validation.
   */
  public static ClaimsSetValidationRule newScopeValidationRule(@Nullable String scope)
      throws IllegalArgumentException {
    Set<String> scopeSet;
    if (scope == null) {
      scopeSet = ScopeManager.emptyScope();
    } else {
      validateScopeString(scope);
      scopeSet = ScopeManager.scopesFromString(scope);
    }
    return newScopeValidationRule(scopeSet);
  }

  public static ClaimsSetValidationRule newScopeValidationRule(Set<String> scopes) {
    return new ScopeValidationRule(scopes);
  }

  public static ClaimsSetValidationRule newSubjectValidationRule(String subject) {
    // Same shape as the issuer rule; the default sets pass null, so only presence and syntax of
    // sub are checked.
    return newStringOrUriValidationRule(KnownClaim.Subject,
        subject,
        ClaimsSetError.InvalidSubject,
        ClaimsSetError.IncorrectSubject);
  }

  /**
   * Create a {@link ClaimsSetValidationRule} that validates a token's time claims with respect to
   * {@code clock}.
   */
  public static ClaimsSetValidationRule newTimeRangeValidationRule(Clock clock) {
    return new ClaimsSetTimeRangeValidationRule(clock);
  }

  /**
   * Get the default set of validation rules for access tokens, setting the issuer for the token
   * validation. The time range is validated with respect to the system's UTC clock.
   *
   * <p>Validation rules are as follows:</p>
   *
   * <ul>
   *   <li>Expected issuer must match the given issuer string</li>
   *   <li>Time claims are valid (include exp, nbf, etc.)</li>
   *   <li>Subject value is a valid string or IRI</li>
   *   <li>Audience includes any value</li>
   *   <li>JWT ID is accepted as is</li>
   *   <li>Client ID claim is a valid string</li>
   *   <li>Scope claim has valid format</li>
   * </ul>
   *
   * @param issuer the issuer to validate
   * @return a set containing the default validation set
   */
  public static Set<ClaimsSetValidationRule> getDefaultAccessTokenIntrospectionRules(
          String issuer) {
    // Uses the system UTC clock; callers needing a fixed time should use the overload taking a
    // Clock.
    return getDefaultAccessTokenIntrospectionRules(issuer, Clock.systemUTC());
  }

  /**
   * Get the default set of validation rules for access tokens, setting the issuer for the token
   * validation. The time range is validated with respect to the given {@link Clock}.
   *
   * <p>Validation rules are as follows:</p>
   *
   * <ul>
   *   <li>Expected issuer must match the given issuer string</li>
   *   <li>Time claims are valid (include exp, nbf, etc.)</li>
   *   <li>Subject value is a valid string or IRI</li>
   *   <li>Audience includes any value</li>
   *   <li>JWT ID is accepted as is</li>
   *   <li>Client ID claim is a valid string</li>
   *   <li>Scope claim has valid format</li>
   * </ul>
   *
   * @param issuer the issuer to validate
   * @param clock the clock the time range is validated against
   * @return a set containing the default validation set
   */
  public static Set<ClaimsSetValidationRule> getDefaultAccessTokenIntrospectionRules(
      String issuer, Clock clock) {
    // Collected in a HashSet, so run order is unspecified; since validation stops at the first
    // failure, a token breaking several rules may report any one of their errors.
    Set<ClaimsSetValidationRule> introspectRules = new HashSet<>();
    introspectRules.add(newIssuerValidationRule(issuer));
    introspectRules.add(newTimeRangeValidationRule(clock));
    // A null expected subject means any present sub that parses as a URI passes; a missing sub
    // still fails.
    introspectRules.add(newSubjectValidationRule(null));
    // No audiences configured: aud must exist and each entry must parse as a URI, but no value is
    // required.
    introspectRules.add(new AudienceValidationRule());
    // This rule never throws, so jti is neither required nor checked.
    introspectRules.add(newJwtIdValidationRule());
    introspectRules.add(newClientIdValidationRule());
    // Scope is optional here; when present it must be well formed and each scope must parse as a
    // URI.
    introspectRules.add(new ScopeValidationRule());
    return introspectRules;
  }

  /**
   * Get the default set of validation rules for identity tokens, setting the issuer for the token
   * validation. The time range is validated with respect to the system's UTC clock.
   *
   * <p>Validation rules are as follows:</p>
   *
   * <ul>
   *   <li>Expected issuer must match the given issuer string</li>
   *   <li>Time claims are valid (include exp, nbf, etc.)</li>
   *   <li>Subject value is a valid string or IRI</li>
   *   <li>Audience includes any value</li>
   *   <li>Authentication Methods Reference (AMR) claims are valid</li>
   * </ul>
   *
   * @param issuer the issuer to validate
   * @return a set containing the default validation set
   */
  public static Set<ClaimsSetValidationRule> getDefaultIdentityTokenIntrospectionRules(
      String issuer) {
    return getDefaultIdentityTokenIntrospectionRules(issuer, Clock.systemUTC());
  }

  /**
   * Get the default set of validation rules for identity tokens, setting the issuer for the token
   * validation. The time range is validated with respect to the given {@link Clock}.
   *
   * <p>Validation rules are as follows:</p>
   *
   * <ul>
   *   <li>Expected issuer must match the given issuer string</li>
   *   <li>Time claims are valid (include exp, nbf, etc.)</li>
   *   <li>Subject value is a valid string or IRI</li>
   *   <li>Audience includes any value</li>
   *   <li>Authentication Methods Reference (AMR) claims are valid</li>
   * </ul>
   *
   * @param issuer the issuer to validate
   * @param clock the clock the time range is validated against
   * @return a set containing the default validation set
   */
  public static Set<ClaimsSetValidationRule> getDefaultIdentityTokenIntrospectionRules(
      String issuer, Clock clock) {
    // Identity tokens add the AMR check and omit the client ID, JWT ID and scope rules.
    Set<ClaimsSetValidationRule> introspectRules = new HashSet<>();
    introspectRules.add(newIssuerValidationRule(issuer));
    introspectRules.add(newTimeRangeValidationRule(clock));
    introspectRules.add(newSubjectValidationRule(null));
    introspectRules.add(new AudienceValidationRule());
    introspectRules.add(new AuthenticationMethodsReferencesValidationRule());
    return introspectRules;
  }

  /**
   * Get the default set of validation rules for assertion tokens, setting the issuer for the token
   * validation. The time range is validated with respect to the system's UTC clock.
   *
   * <p>Validation rules are as follows:</p>
   *
   * <ul>
   *   <li>Expected issuer must match the given issuer string</li>
   *   <li>Time claims are valid (include exp, nbf, etc.)</li>
   *   <li>Subject value is a valid string or IRI</li>
   *   <li>Audience includes any value</li>
   *   <li>JWT ID is accepted as is</li>
   *   <li>Client ID claim is a valid string</li>
   * </ul>
   *
   * @param issuer the issuer to validate
   * @return a set containing the default validation set
   */
  public static Set<ClaimsSetValidationRule> getDefaultAssertionTokenIntrospectionRules(
      String issuer) {
    return getDefaultAssertionTokenIntrospectionRules(issuer, Clock.systemUTC());
  }

  /**
   * Get the default set of validation rules for assertion tokens, setting the issuer for the token
   * validation. The time range is validated with respect to the given {@link Clock}.
   *
   * <p>Validation rules are as follows:</p>
   *
   * <ul>
   *   <li>Expected issuer must match the given issuer string</li>
   *   <li>Time claims are valid (include exp, nbf, etc.)</li>
   *   <li>Subject value is a valid string or IRI</li>
   *   <li>Audience includes any value</li>
   *   <li>JWT ID is accepted as is</li>
   *   <li>Client ID claim is a valid string</li>
   * </ul>
   *
   * @param issuer the issuer to validate
   * @param clock the clock the time range is validated against
   * @return a set containing the default validation set
   */
  public static Set<ClaimsSetValidationRule> getDefaultAssertionTokenIntrospectionRules(
      String issuer, Clock clock) {
    // Same rules as for access tokens minus the scope rule.
    Set<ClaimsSetValidationRule> introspectRules = new HashSet<>();
    introspectRules.add(newIssuerValidationRule(issuer));
    introspectRules.add(newTimeRangeValidationRule(clock));
    introspectRules.add(newSubjectValidationRule(null));
    introspectRules.add(new AudienceValidationRule());
    introspectRules.add(newJwtIdValidationRule());
    introspectRules.add(newClientIdValidationRule());
    return introspectRules;
  }

  private static JwtStringOrUriValidationRule newStringOrUriValidationRule(KnownClaim claim,
                                                                           String expected,
                                                                           ClaimsSetError onMissingOrInvalid,
                                                                           ClaimsSetError ifNotEqual) {
    // required and strictUri keep their builder default of true, so the claim must exist and its
    // whole value must parse as a URI.
    return JwtStringOrUriValidationRule.builder()
        .withClaimName(claim.getAbbreviation())
        .withExpectedValue(expected)
        .withErrorIfMissingOrInvalid(onMissingOrInvalid)
        .withErrorIfNotEqual(ifNotEqual)
        .build();
  }

  /**
   * Turns the checked ScopeException into an unchecked IllegalArgumentException, keeping it as the
   * cause.
   */
  private static void validateScopeString(String scopesString) throws IllegalArgumentException {
    try {
      ScopeManager.validateScopeString(scopesString);
    } catch (ScopeException e) {
      throw new IllegalArgumentException("Scope string provided was invalid", e);
    }
  }
}
