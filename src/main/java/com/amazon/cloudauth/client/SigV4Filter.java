/*
 * Signs each outgoing request with AWS Signature Version 4 and leaves responses unchanged. The
 * constructor builds one signer from the credentials provider and signing region, and before()
 * passes every request to it and returns the signed copy.
 */
package com.amazon.cloudauth.client;

import com.amazonaws.auth.AWSCredentialsProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides AWS SigV 4 signing
 */
public final class SigV4Filter extends CloudAuthFilter {

    private static final Logger log = LogManager.getLogger(SigV4Filter.class);
    private final SigV4Signer signer;

    public SigV4Filter(final AWSCredentialsProvider credentialsProvider, final String signingRegion) {
        signer = new SigV4Signer(credentialsProvider, signingRegion);
    }

    @Override
    protected CloudAuthRequest before(final CloudAuthRequest request) {
        log.info("EnteringFilter: {}", getClass().getName());
        return signer.sign(request);
    }

    @Override
    protected CloudAuthResponse after(final CloudAuthResponse response) {
        // no-op
        return response;
    }
}
