package com.amazon.cloudauth.token;

/**
 * Claim names used to read identity from a token. SUBJECT and AUDIENCES match KnownClaim Subject
 * and Audience.
 */
public class IdentityConfig {
    /* Source of identity in a CloudAuthToken */
    public static final String SUBJECT = "sub";

    /* CDO identifier in a CloudAuthToken */
    public static final String CDO_ID = "cdo_id";

    /* Audiences that allow an identity to be recognized */
    public static final String AUDIENCES = "aud";
}
