package com.amazon.cloudauth.aaa;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Builds the audience and scope claim values expected by AAA.
 */
@SuppressWarnings("unused")
public final class AAAClaimGenerators {

    /**
     * Static helpers only; never instantiated.
     */
    private AAAClaimGenerators() {
    }

    /**
     * Creates the expected `aud` (audience) claim for AAA STS.
     *
     * @param serviceHostname The service hostname.
     * @param serviceName The service name.
     * @return The audience.
     */
    public static String getAudience(final String serviceHostname, final String serviceName) {
        Objects.requireNonNull(serviceHostname, "serviceHostname");
        Objects.requireNonNull(serviceName, "serviceName");

        // the hostname needs to be lowercase
        return String.format("https://%s#%s", serviceHostname.toLowerCase(Locale.ROOT), serviceName);
    }

    /**
     * Creates the expected scope claim for AAA STS.
     *
     * @param serviceName The service name.
     * @param operationName The operation name.
     * @return The scope.
     */
    public static String getScope(final String serviceName, final String operationName) {
        // Same string that getScopes returns as its single element.
        return getOnlyScopeToken(serviceName, operationName);
    }

    /**
     * Creates the expected scopes claim for AAA STS.
     *
     * @param serviceName The service name.
     * @param operationName The operation name.
     * @return The scopes.
     */
    public static Set<String> getScopes(final String serviceName, final String operationName) {
        // A one-element set that cannot be modified.
        return Collections.singleton(getOnlyScopeToken(serviceName, operationName));
    }

    /**
     * Creates the only valid scope token.
     *
     * @param serviceName The service name.
     * @param operationName The operation name.
     * @return The scope.
     */
    private static String getOnlyScopeToken(final String serviceName, final String operationName) {
        Objects.requireNonNull(serviceName, "serviceName");
        Objects.requireNonNull(operationName, "operationName");

        return String.format("https://aaa.amazon.com/scopes/%s#%s", serviceName, operationName);
    }
}
