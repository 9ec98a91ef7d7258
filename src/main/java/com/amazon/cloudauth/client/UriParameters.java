package com.amazon.cloudauth.client;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility to parse any cloud auth parameters from a query and/or fragment string.
 */
public final class UriParameters {
    private static final Logger log = LogManager.getLogger(UriParameters.class);

    private UriParameters() {}

    /**
     * Parse all parameters from both the query and fragment portion of an URI.
     * <p>
     * Parameters are returned in a map, any URL encoding is automatically decoded.
     *
     * @param uri the uri to be parsed.
     * @return A Map with the key/value pairs, if it contains any parameters, an empty Map if they are missing.
     *         If there are duplicate parameters, an empty Map is returned.
     * @throws CloudAuthClientException If URL encoding is not supported.
     */
    public static Map<String, String> from(final URI uri) throws CloudAuthClientException {
        if (uri == null) {
            return Collections.emptyMap();
        }
        
        final String parameterString;

        if (queryContainsParameters(uri) && fragmentContainsParameters(uri)) {
            // When both parts hold parameters they are merged. A key present in both then counts
            // as a duplicate and the whole result becomes empty. Raw forms keep an encoded '&' or
            // '=' from being split on.
            parameterString = uri.getRawQuery() + "&" + uri.getRawFragment();
        }
        else if (queryContainsParameters(uri)) {
            parameterString = uri.getRawQuery();
        }
        else if (fragmentContainsParameters(uri)) {
            parameterString = uri.getRawFragment();
        }
        else {
            return Collections.emptyMap();
        }

        return createParameterMapFromString(parameterString);
    }

    /**
     * Parse all parameters from the query of an URI.
     * <p>
     * Parameters are returned in a map, any URL encoding is automatically decoded.
     * <p>
     * If there are duplicate parameters, an empty Map is returned.
     *
     * @param uri the uri to be parsed.
     * @return A Map with the key/value pairs, if it contains any parameters, an empty Map if they are missing.
     * @throws CloudAuthClientException If URL encoding is not supported
     */
    public static Map<String, String> fromQuery(final URI uri) {
        if (uri == null || !queryContainsParameters(uri)) {
            return Collections.emptyMap();
        }
        return createParameterMapFromString(uri.getRawQuery());
    }

    /**
     * Parse all parameters from the fragment of an URI.
     * <p>
     * Parameters are returned in a map, any URL encoding is automatically decoded.
     * <p>
     * If there are duplicate parameters, an empty Map is returned.
     *
     * @param uri the uri to be parsed.
     * @return A Map with the key/value pairs, if it contains any parameters, an empty Map if they are missing.
     * @throws CloudAuthClientException If URL encoding is not supported
     */
    public static Map<String, String> fromFragment(final URI uri) {
        if (uri == null || !fragmentContainsParameters(uri)) {
            return Collections.emptyMap();
        }
        return createParameterMapFromString(uri.getRawFragment());
    }

    private static Map<String, String> createParameterMapFromString(final String parameterString) {
        final Map<String, String> parametersAsMap = new HashMap<>();

        // split drops trailing empty strings, so "a=1&" yields one parameter. An empty segment, as
        // in "a=1&&b=2", becomes key "" with a null value.
        final String[] parameters = parameterString.split("&");

        for (final String parameter : parameters) {
            // allow value to be null
            final int idx = parameter.indexOf("=");
            // With idx > 0, a segment without '=' such as "flag" keeps a null value. A segment
            // starting with '=', such as "=x", is kept whole as the key.
            String key = idx > 0 ? parameter.substring(0, idx) : parameter;
            String value = idx > 0 ? parameter.substring(idx + 1) : null;
            try {
                // Decoding happens after splitting so encoded separators survive. URLDecoder also
                // turns '+' into a space.
                key = URLDecoder.decode(key, StandardCharsets.UTF_8.toString());
                if (value != null) {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
                }
            }
            catch (final UnsupportedEncodingException e) {
                // UTF-8 is always available on the Java platform, so this path is not expected to
                // run.
                throw new CloudAuthClientException("Unsupported encoding received while decoding URI parameters.", e);
            }
            // Any repeated key, even with an identical value, discards every parameter instead of
            // keeping one.
            if (parametersAsMap.containsKey(key)) {
                log.warn("Parameter string contains a duplicate key: " + key);
                return Collections.emptyMap();
            }
            parametersAsMap.put(key, value);
        }
        return parametersAsMap;
    }

    private static boolean queryContainsParameters(final URI uri) {
        final String query = uri.getRawQuery();
        return query != null && !query.isEmpty();
    }

    private static boolean fragmentContainsParameters(final URI uri) {
        final String fragment = uri.getRawFragment();
        return fragment != null && !fragment.isEmpty();
    }
}
