/*
 * Turns a 401 response into an UnauthorizedException that carries the response's error details
 * and, when present, the first Header.AUTHENTICATION value; any other status passes through
 * unchanged.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.client.constants.Header;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Throws an UnauthorizedException when the server responds with 401, signalling that a grant is required
 */
class UnauthorizedFilter extends CloudAuthFilter {
  private static final Logger log = LogManager.getLogger(UnauthorizedFilter.class);

  @Override
  protected CloudAuthResponse after(final CloudAuthResponse response) throws CloudAuthServerException {
    if (response.getStatus() != 401) {
      return response;
    }
    log.info("EnteringFilter: {}", getClass().getName());
    final ErrorDetails error = ErrorDetails.builder().from(response).build();
    final String authentication = response.getFirstHeader(Header.AUTHENTICATION);

    // Without that header the two-argument constructor stores an empty string, so
    // getAuthenticate() never returns null.
    if (authentication == null) {
      throw new UnauthorizedException("Needs grant", error);
    }
    else {
      throw new UnauthorizedException("Needs grant", error, authentication);
    }
  }
}
