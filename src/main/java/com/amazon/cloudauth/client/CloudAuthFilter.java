package com.amazon.cloudauth.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singly linked filter chain. Each before runs in chain order, the last link performs the call,
 * and the after steps run in reverse order.
 */
abstract class CloudAuthFilter {
    private static final Logger log = LogManager.getLogger(CloudAuthFilter.class);
    private CloudAuthFilter next;

    /**
     * Registers a next link in the chain of filters.
     */
    void registerNext(CloudAuthFilter next) {
        // Replaces any earlier successor, because a filter holds only one next link.
        this.next = next;
    }

    /**
     * Invoked outgoing request event.
     *
     * @throws CloudAuthClientException indicates that the request was invalid.
     * @throws CloudAuthServerException indicates that the server has returned a failure response.
     */
    CloudAuthResponse invoke(CloudAuthRequest request)
        throws CloudAuthClientException, CloudAuthServerException {
        log.debug("In filter before: " + this.getClass().getName());
        CloudAuthRequest nextRequest = before(request);
        CloudAuthResponse result;
        if (next == null) {
            // The last link sends the request as rewritten by every before step.
            result = nextRequest.call();
        } else {
             result = next.invoke(nextRequest);
        }

        log.debug("In filter after: " + this.getClass().getName());
        // after receives what the downstream filters returned. If it throws, the after steps of
        // earlier filters do not run.
        return after(result);
    }

    /**
     * Invoked before submitting an outgoing request.
     */
    protected CloudAuthRequest before(CloudAuthRequest request) {
        return request;
    }

    /**
     * Invoked after a request has been processed.
     *
     * @throws CloudAuthClientException indicates that the request was invalid.
     * @throws CloudAuthServerException indicates that the server has returned a failure response.
     */
    protected CloudAuthResponse after(CloudAuthResponse response)
        throws CloudAuthClientException, CloudAuthServerException {
        return response;
    }

    /**
     * Creates an empty filter whose before and after methods return their argument unchanged.
     */
    public static CloudAuthFilter empty() {
        return new CloudAuthFilter() {
        };
    }

}
