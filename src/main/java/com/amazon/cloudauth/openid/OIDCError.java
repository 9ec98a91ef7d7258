package com.amazon.cloudauth.openid;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Represents an OAuth2 error parsed from a failed OIDC Response */
public final class OIDCError {

  private final String error;
  @Nullable private final String errorDescription;
  @Nullable private final URI errorUri;

  /**
   * Creates a builder for an {@link OIDCError}
   *
   * @return A builder for an {@link OIDCError}
   */
  public static Builder builder() {
    return new Builder();
  }

  private OIDCError(Builder builder) {
    // error is mandatory, so build() without error(...) throws NullPointerException.
    this.error = Objects.requireNonNull(builder.error, "error");
    this.errorDescription = builder.errorDescription; // Optional
    this.errorUri = builder.errorUri; // Optional
  }

  /** @return The <tt>error</tt> encountered. */
  public String getError() {
    return error;
  }

  /** @return The <tt>error_description</tt> if present. */
  public Optional<String> getErrorDescription() {
    return Optional.ofNullable(errorDescription);
  }

  /** @return The <tt>error_uri</tt> if present. */
  public Optional<URI> getErrorUri() {
    return Optional.ofNullable(errorUri);
  }

  @Override
  public String toString() {
    return "OIDCError{"
        + "error="
        + error
        + ", errorDescription="
        + errorDescription
        + ", errorUri="
        + errorUri
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash cover all three fields, nulls included. An absent description or URI
    // matches only another absent one.
    return o instanceof OIDCError && getFieldsAsList().equals(((OIDCError) o).getFieldsAsList());
  }

  @Override
  public int hashCode() {
    return getFieldsAsList().hashCode();
  }

  /**
   * Arrays.asList accepts null elements, so optional fields need no special handling here.
   */
  private List<Object> getFieldsAsList() {
    return Arrays.asList(error, errorDescription, errorUri);
  }

  /** Builder for an {@link OIDCError} */
  public static final class Builder {
    private String error = null;
    private String errorDescription = null;
    private URI errorUri = null;

    private Builder() {}

    /**
     * Specifies an <tt>error<tt> parameter for the OIDCError
     *
     * @param error The <tt>error</tt> retrieved from the OIDCError
     * @return A reference to this updated Builder
     */
    public Builder error(String error) {
      // Rejects null immediately rather than waiting for build().
      this.error = Objects.requireNonNull(error, "error");
      return this;
    }

    /**
     * Specifies an <tt>error_description<tt> parameter for the OIDCError.
     *
     * @param errorDescription The optional <tt>error_description</tt> parameter.
     * @return A reference to this updated Builder.
     */
    public Builder errorDescription(String errorDescription) {
      // Passing null clears a value set earlier.
      this.errorDescription = errorDescription; // Optional
      return this;
    }

    /**
     * Specifies an <tt>error_uri<tt> parameter for the OIDCError.
     *
     * @param errorUri The optional <tt>error_uri</tt> parameter.
     * @return A reference to this updated Builder.
     */
    public Builder errorUri(URI errorUri) {
      this.errorUri = errorUri; // Optional
      return this;
    }

    /**
     * Returns an immutable <tt>OIDCError</tt> instance using the specified values.
     *
     * @return An instance of this <tt>OIDCError</tt>.
     */
    public OIDCError build() {
      return new OIDCError(this);
    }
  }
}
