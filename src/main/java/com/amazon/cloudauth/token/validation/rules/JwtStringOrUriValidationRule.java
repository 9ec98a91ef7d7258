/*
 * Checks one string claim, or a single string that other rules pass in directly. A present value
 * must parse as a java.net.URI, always in strict mode and otherwise only when it holds a colon,
 * and must then equal the expected value if one is set. The required flag decides whether a
 * missing or wrong-typed claim fails or passes as null.
 */
package com.amazon.cloudauth.token.validation.rules;

import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.ClaimsSetException.ClaimsSetError;

import java.net.URI;
import java.net.URISyntaxException;

import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates that a {@code String} request parameter is a valid {@code String} format or {@code URI}
 * format.
 */
public class JwtStringOrUriValidationRule implements ClaimsSetValidationRule {

  private static final Logger log = LogManager.getLogger();

  private final String claimName;
  private final String expectedValue;
  private final boolean required;
  private final boolean strictUri;
  private final ClaimsSetError errorIfInvalid;
  private final ClaimsSetError errorIfNotEqual;

  /**
   * A colon marks a value that non-strict mode must still parse as a URI.
   */
  private static final String URI_INDICATOR = ":";

  public JwtStringOrUriValidationRule(String claimName,
                                      String expectedValue,
                                      boolean required,
                                      boolean strictUri,
                                      ClaimsSetError errorIfInvalid,
                                      ClaimsSetError errorIfNotEqual) {
    this.claimName = claimName;
    this.expectedValue = expectedValue;
    this.required = required;
    this.strictUri = strictUri;
    this.errorIfInvalid = errorIfInvalid;
    this.errorIfNotEqual = errorIfNotEqual;
  }

  @Override
  public void validate(JsonObject claims) throws ClaimsSetException {
    validate(getTokenValue(claims, claimName));
  }

  /**
   * Validates that a {@link String} value is a valid string or URI format.
   *
   * @param tokenValue the {@link String} to validate
   */
  public void validate(String tokenValue) throws ClaimsSetException {
    // Format is checked before equality, so a malformed value reports errorIfInvalid even when it
    // also differs from the expected value.
    if (tokenValue != null) {
      validateUri(tokenValue);
      validateEquals(tokenValue);
    // tokenValue == null
    } else if (required) {
      // Reached only through direct calls, because getTokenValue never returns null for a required
      // claim.
      throw new ClaimsSetException(ClaimsSetError.MissingClaim);
    }
  }

  private void validateUri(String tokenValue) throws ClaimsSetException {
    try {
      // In strict mode every value, otherwise only values containing ':', must parse as a URI
      if (strictUri || tokenValue.contains(URI_INDICATOR)) {
        // Only the parse outcome matters. In strict mode "my client" fails on its space while
        // "abc" parses as a relative URI, and in non-strict mode "my client" is not parsed at all.
        new URI(tokenValue);
      }
    } catch (URISyntaxException e) {
      throw new ClaimsSetException(errorIfInvalid);
    }
  }

  private void validateEquals(String tokenValue) throws ClaimsSetException {
    if ((expectedValue != null) && !tokenValue.equals(expectedValue)) {
      log.debug("Token was: \"{}\" expected value was: \"{}\"", tokenValue, expectedValue);
      throw new ClaimsSetException(errorIfNotEqual);
    }
  }

  private String getTokenValue(JsonObject claims, String claimName) throws ClaimsSetException {
    String tokenValue;
    try {
      // javax.json getString throws NullPointerException for an absent key and ClassCastException
      // for a non-string value, JSON null included.
      tokenValue = claims.getString(claimName);
    } catch (NullPointerException e) {
      if (required) {
        // An absent required claim always reports MissingClaim, not the configured errorIfInvalid.
        throw new ClaimsSetException(ClaimsSetError.MissingClaim);
      } else {
        // Claim doesn't exist but isn't required, return null tokenValue.
        tokenValue = null;
      }
    } catch (ClassCastException e) {
      if (required) {
        throw new ClaimsSetException(errorIfInvalid);
      } else {
        // Value for claim is the wrong type but isn't required anyway, return null tokenValue.
        tokenValue = null;
      }
    }
    return tokenValue;
  }

  /**
   * Create a builder for {@link JwtStringOrUriValidationRule}.
   *
   * @return a builder
   */
  public static JwtStringOrUriValidationRuleBuilder builder() {
    return new JwtStringOrUriValidationRuleBuilder();
  }

  /**
   * Utility class for generating {@link JwtStringOrUriValidationRule} instances.
   */
  public static class JwtStringOrUriValidationRuleBuilder {
    private String claimName;
    private String expectedValue;
    /**
     * Unless overridden, the claim is required, every value must parse as a URI, and both failures
     * report InvalidToken, while claimName and expectedValue stay null.
     */
    private boolean required = true;
    private boolean strictUri = true;
    private ClaimsSetError errorIfMissingOrInvalid = ClaimsSetError.InvalidToken;
    private ClaimsSetError errorIfNotEqual = ClaimsSetError.InvalidToken;

    public JwtStringOrUriValidationRuleBuilder withClaimName(String claimName) {
      this.claimName = claimName;
      return this;
    }

    public JwtStringOrUriValidationRuleBuilder withExpectedValue(String expectedValue) {
      this.expectedValue = expectedValue;
      return this;
    }

    public JwtStringOrUriValidationRuleBuilder withRequired(boolean required) {
      this.required = required;
      return this;
    }

    public JwtStringOrUriValidationRuleBuilder withStrictUri(boolean strictUri) {
      this.strictUri = strictUri;
      return this;
    }

    public JwtStringOrUriValidationRuleBuilder withErrorIfMissingOrInvalid(
        ClaimsSetError errorIfMissingOrInvalid) {
      this.errorIfMissingOrInvalid = errorIfMissingOrInvalid;
      return this;
    }

    public JwtStringOrUriValidationRuleBuilder withErrorIfNotEqual(
        ClaimsSetError errorIfNotEqual) {
      this.errorIfNotEqual = errorIfNotEqual;
      return this;
    }

    public JwtStringOrUriValidationRule build() {
      return new JwtStringOrUriValidationRule(
          claimName,
          expectedValue,
          required,
          strictUri,
          errorIfMissingOrInvalid,
          errorIfNotEqual);
    }
  }

  /**
   * These package-private getters expose the configured fields to code in this package;
   * getErrorIfNotEqual alone is public.
   */
  String getClaimName() {
    return claimName;
  }

  String getExpectedValue() {
    return expectedValue;
  }

  boolean isRequired() {
    return required;
  }

  boolean isStrictUri() {
    return strictUri;
  }

  ClaimsSetError getErrorIfInvalid() {
    return errorIfInvalid;
  }

  public ClaimsSetError getErrorIfNotEqual() {
    return errorIfNotEqual;
  }
}
