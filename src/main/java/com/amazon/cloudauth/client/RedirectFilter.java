/*
 * Follows HTTPS redirects and stores each followed target in ServerRegistry as the issuer's
 * redirect. ServerRegistry then returns that target for IAM authorization endpoint lookups.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.client.constants.Header;
import com.amazon.cloudauth.logging.ExtendedLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public final class RedirectFilter extends CloudAuthFilter {

    private static final ExtendedLogger log = ExtendedLogger.create(RedirectFilter.class);

    private final URI issuer;

    public RedirectFilter(URI issuer) {
        this.issuer = issuer;
    }

    @Override
    protected CloudAuthResponse after(CloudAuthResponse response) throws CloudAuthClientException, CloudAuthServerException {
        // Don't redirect 4xx or 5xx responses
        if (response.getStatus() >= 400) {
            return response;
        }

        // Follow 3xx redirects other than 302, and only to HTTPS locations
        if (response.getStatus() >= 300 && response.getStatus() != 302) {
            // Only 3xx codes other than 302 reach here. For example, 301 and 307 are followed,
            // while 302 and any 1xx or 2xx status are returned unchanged.
            var location = response.getFirstHeader(Header.LOCATION);
            if (location == null) {
                // A redirect without a Location header cannot be followed, so it is reported as
                // 400.
                return CloudAuthResponse.from(response).status(400).build();
            }

            try {
                var target = new URL(location);
                if (!"https".equals(target.getProtocol())) {
                    log.security("Client redirected to insecure location: {}", location);
                    // Thrown so the catch below turns a non-HTTPS target into the same 400 as an
                    // unparseable Location.
                    throw new MalformedURLException("URL not using HTTPS. URL is: " + target);
                }

                // The new request starts from the original one and swaps only the URL.
                var newRequest = CloudAuthRequest.from(response.getRequest())
                        .url(target)
                        .build();

                // Remember the redirect target for this issuer
                ServerRegistry.cacheAwsRedirect(issuer, target);

                // The target was cached just before this call, so it stays recorded even if the
                // redirected request fails.
                return newRequest.invoke();
            } catch (MalformedURLException e) {
                return CloudAuthResponse.from(response).status(400).build();
            }
        }

        return response;
    }
}
