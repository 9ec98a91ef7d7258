package com.amazon.cloudauth.client;

/**
 * Simple internal use enum to assist with grant construction
 */
enum TokenParams {
    /** The grant_type property */
    GRANT_TYPE,
    /** The assertion property */
    ASSERTION,
    /** The scope property */
    SCOPE,
    /** The host property (optional, recommended) */
    HOST,
    /** The realm property (optional, recommended) */
    REALM,
    /**
     * The token property. Where {@link TokenParams#ASSERTION} is an externally signed assertion
     * {@link TokenParams#TOKEN}, is a token produced by this service's assertion response.
     */
    TOKEN;

    /**
     * @return This property's name in lower case
     */
    public String value() {
        // Gives the parameter name as sent, for example GRANT_TYPE becomes "grant_type".
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
