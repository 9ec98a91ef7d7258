package com.amazon.cloudauth.util;

import java.net.URI;

/**
 * Scope and claim names used in OIDC requests and tokens. The URI constants are built from the
 * strings when the class loads, and URI.create throws IllegalArgumentException at that point if a
 * string is not a valid URI.
 */
public class OIDCConstants {

    private OIDCConstants() {}

    /**
     * OIDC scope for the openid protocol.
     */
    public static final String OPENID_SCOPE_STRING = "openid";

    /**
     * AAA Identity Info OIDC scope.
     */
    public static final String AAA_IDENTITY_INFO_SCOPE_STRING = "https://cloudauth.a2z.com/scopes/aaa#identityInfo";

    /**
     * AAA Identity Info OIDC scope.
     */
    public static final URI AAA_IDENTITY_INFO_SCOPE = URI.create(AAA_IDENTITY_INFO_SCOPE_STRING);

    /**
     * AAA Identity Info OIDC claim name.
     */
    public static final String AAA_IDENTITY_INFO_CLAIM_NAME = "urn:com:amazon:aaa:identityInfo";

    /**
     * AAA Identity Info OIDC claim.
     */
    public static final URI AAA_IDENTITY_INFO_CLAIM = URI.create(AAA_IDENTITY_INFO_CLAIM_NAME);

    /**
     * AAA Identity Info Claim Names.
     */
    public static final class AAAIdentityInfoClaimNames {

        /**
         * Holds only the key names used inside the identity info claim. This class is never
         * instantiated.
         */
        private AAAIdentityInfoClaimNames() {}

        /**
         * The readable application name.
         */
        public static final String APPLICATION_NAME = "app_name";
        /**
         * The AAA identity code.
         */
        public static final String IDENTITY_ID = "aaa_id";
        /**
         * The readable identity name, can be an application, principal or service name.
         */
        public static final String READABLE_ID = "readable_identity";
        /**
         * The name of the environment.
         */
        public static final String APOLLO_ENVIRONMENT_NAME = "apollo_environment_name";
        /**
         * The stage of the environment.
         */
        public static final String APOLLO_ENVIRONMENT_STAGE = "apollo_environment_stage";
        /**
         * A role used to make the request.
         */
        public static final String IAM_ROLE = "iam_role";
        /**
         * The AWS account.
         */
        public static final String AWS_ACCOUNT = "aws_account";
        /**
         * The AWS region of the request.
         */
        public static final String AWS_REGION = "aws_region";
    }
}
