/*
 * Names the two response modes, query and fragment, as strings.
 */
package com.amazon.cloudauth.openid.constants;

public class ResponseModes {
    public static final String QUERY = "query";
    public static final String FRAGMENT = "fragment";

    private ResponseModes() {
    }
}
