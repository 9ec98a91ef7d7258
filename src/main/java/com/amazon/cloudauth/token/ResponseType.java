package com.amazon.cloudauth.token;

import com.amazon.cloudauth.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper enum for the known values of the response type
 */
public enum ResponseType {
    ASSERTION("assertion"),
    ID_TOKEN("id_token"),
    ID_TOKEN_TOKEN("id_token token"),
    UNKNOWN("unknown response type"),
    // returned by fromString for a null or empty input
    MISSING(" ");

    private final String canonicalName;
    private final Set<String> constituentResponseTypes;

    ResponseType(String canonicalName) {
        this.canonicalName = canonicalName;
        // Stored as a set, so order does not matter: "token id_token" matches ID_TOKEN_TOKEN. For
        // MISSING the set is empty, so a string of only spaces also yields MISSING.
        this.constituentResponseTypes = new HashSet<>(Arrays.asList(canonicalName.split(" ")));
    }

    @Override
    public String toString() {
        return canonicalName;
    }

    public String getType() {
        return canonicalName;
    }

    /**
     * @param responseTypeString A space-delimited response type string. Can be constructed from any combination
     *                           of the constituent response types.
     * @return ResponseType if given a string with a known combination of response types, or
     * UNKNOWN if given an unknown combination. If given a null or empty responseTypeString,
     * MISSING is returned so that null or empty strings do not need to be explicitly checked prior.
     */
    public static ResponseType fromString(String responseTypeString) {
        if (StringUtils.isNullOrEmpty(responseTypeString)) {
            return MISSING;
        }
        // Duplicates collapse, so "id_token id_token" gives ID_TOKEN. A double space adds an empty
        // token, so "id_token  token" gives UNKNOWN.
        Set<String> input = new HashSet<>(Arrays.asList(responseTypeString.split(" ")));
        // The first match in declaration order wins.
        return Arrays.stream(ResponseType.values())
                     .filter(responseType -> responseType.constituentResponseTypes.equals(input))
                     .findFirst()
                     .orElse(UNKNOWN);
    }

    /**
     * @return true with response type is implicit OIDC
     * (either "id_token" or "id_token token")
     */
    public boolean isOIDCImplicitFlow() {
        return this.equals(ResponseType.ID_TOKEN) || this.equals(ResponseType.ID_TOKEN_TOKEN);
    }

}
