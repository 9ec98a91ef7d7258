/*
 * Names the query parameters of an OpenID authorization request, maps each wire name back to its
 * constant, and marks four of them as required.
 */
package com.amazon.cloudauth.openid.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum OIDCRequestParameter {
    RESPONSE_TYPE("response_type"),
    SCOPES("scope"),
    CLIENT_ID("client_id"),
    REDIRECT_URI("redirect_uri"),
    STATE("state"),
    NONCE("nonce"),
    RESPONSE_MODE("response_mode");

    private static final Map<String, OIDCRequestParameter> VALUES = new HashMap<>();
    private static final List<OIDCRequestParameter> REQUIRED = new ArrayList<>();

    static {
        VALUES.put(RESPONSE_TYPE.value(), RESPONSE_TYPE);
        VALUES.put(SCOPES.value(), SCOPES);
        VALUES.put(CLIENT_ID.value(), CLIENT_ID);
        VALUES.put(REDIRECT_URI.value(), REDIRECT_URI);
        VALUES.put(STATE.value(), STATE);
        VALUES.put(NONCE.value(), NONCE);
        VALUES.put(RESPONSE_MODE.value(), RESPONSE_MODE);

        // STATE, NONCE and RESPONSE_MODE are left out and so are optional.
        REQUIRED.add(RESPONSE_TYPE);
        REQUIRED.add(SCOPES);
        REQUIRED.add(CLIENT_ID);
        REQUIRED.add(REDIRECT_URI);
    }

    private final String value;

    OIDCRequestParameter(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Returns null rather than throwing for an unknown name; the lookup is case-sensitive, so
     * "Scope" finds nothing while "scope" finds SCOPES.
     */
    public static OIDCRequestParameter getIfPresent(String value) {
        return VALUES.get(value);
    }

    public static List<OIDCRequestParameter> getRequiredParameters() {
        return REQUIRED;
    }
}
