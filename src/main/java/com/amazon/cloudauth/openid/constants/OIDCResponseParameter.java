/*
 * Wire names of the parameters read from an authorization server's redirect URI when building a
 * response.
 */
package com.amazon.cloudauth.openid.constants;

public enum OIDCResponseParameter {
    ID_TOKEN("id_token"),
    STATE("state"),
    IDT_EXPIRES_IN("expires_in"),
    ERROR("error"),
    ERROR_DESCRIPTION("error_description"),
    ERROR_URI("error_uri");

    private final String value;

    OIDCResponseParameter(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
