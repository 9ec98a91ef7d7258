/*
 * Checks each response after it arrives and maps its status code to an outcome. A 200 passes
 * through unchanged. Any other code becomes a typed exception that carries ErrorDetails built from
 * the response and, for 403, 500 and unlisted codes, the status as well.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.client.constants.Header;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Throws an UnauthorizedException whenever a 400 or 401 is received,
 * an AccessDeniedException whenever a 403 or 500 is received,
 * and a BadResponseException for any other response code that is not 200.
 *
 */
class BadResponseFilter extends CloudAuthFilter {
    private static final Logger log = LogManager.getLogger(BadResponseFilter.class);

    @Override
    protected CloudAuthResponse after(CloudAuthResponse response) throws CloudAuthServerException {
        if (response.getStatus() == 200) {
            return response;
        } else if (response.getStatus() == 400 || response.getStatus() == 401) {
            ErrorDetails error = ErrorDetails.builder().from(response).build();
            // For 400 and 401, the Header.AUTHENTICATION value, when present, is passed to the
            // exception; otherwise the constructor without it is used.
            String authentication = response.getFirstHeader(Header.AUTHENTICATION);
            if (authentication == null) {
                throw new UnauthorizedException("Needs grant", error);
            } else {
                throw new UnauthorizedException("Needs grant", error, authentication);
            }
        } else if (response.getStatus() == 500 || response.getStatus() == 403) {
            // Both 403 and 500 produce AccessDeniedException, with the actual status kept so
            // callers can tell them apart.
            throw new AccessDeniedException("Access denied from " + response.getRequest().getUrl(),
                ErrorDetails.builder().from(response).build(), response.getStatus());
        }

        // Debug logging, including the body, runs only for unlisted codes such as 302 or 503, just
        // before BadResponseException is thrown.
        log.debug("EnteringFilter: {}", this.getClass().getName());
        log.debug("Bad response from {} with status {}", response.getRequest().getUrl(), response.getStatus());
        log.debug("Body is: {}", response.getPayload());

        throw new BadResponseException("Bad response from " + response.getRequest().getUrl(),
            ErrorDetails.builder().from(response).build(), response.getStatus());
    }
}
