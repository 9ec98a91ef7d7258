package com.amazon.cloudauth.client;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Objects;

/**
 * Thrown when server responds with 401 UNAUTHORIZED
 */
public class UnauthorizedException extends CloudAuthServerException {
  /**
   * Every constructor passes this fixed status to the superclass.
   */
  private static final int STATUS_UNAUTHORIZED = 401;
  
  private final String authenticate;

  private static final long serialVersionUID = 8577213569773280817L;
  
  /**
   * {@inheritDoc}
   */
  public UnauthorizedException(final String msg, final ErrorDetails error) {
    // An absent WWW-Authenticate value is stored as "" and never as null, so callers of
    // getAuthenticate() need no null check.
    this(msg, error, "");
  }

  public UnauthorizedException(final String msg, final ErrorDetails error, 
              final String authenticate) {
      super(msg, error, STATUS_UNAUTHORIZED);
      // A null authenticate is rejected here. Callers without a header value use the overload that
      // passes "".
      this.authenticate = Objects.requireNonNull(authenticate, "authenticate");
  }

  /**
   * {@inheritDoc}
   */
  public UnauthorizedException(final String msg, final ErrorDetails error, final Throwable cause) {
    this(msg, error, "", cause);
  }

  public UnauthorizedException(final String msg, final ErrorDetails error, 
                final String authenticate, final Throwable cause)
    {
      super(msg, error, STATUS_UNAUTHORIZED, cause);
      this.authenticate = Objects.requireNonNull(authenticate, "authenticate");
    }
    
  
  /**
   * Constructor
   * 
   * @deprecated use {@link #UnauthorizedException(String, ErrorDetails, String)} instead
   * @param authenticate The WWW-Authenticate header value
   */
  @Deprecated
  public UnauthorizedException(final String msg, @Nullable final String authenticate) {
    super(msg, ErrorDetails.builder().build(), STATUS_UNAUTHORIZED);
    // This deprecated path accepts null and turns it into "", unlike the newer constructors, which
    // reject null.
    this.authenticate = Objects.toString(authenticate, "");
  }


  /**
   * The WWW-Authenticate header value
   *
   * @return The header value, or an empty string if none was given
   */
  public String getAuthenticate() {
    return authenticate;
  }
}
