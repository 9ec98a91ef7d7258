package com.amazon.cloudauth.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ResourceLoader {

    /**
     * Utility class: only provide static methods - prevent instantiations anyway.
     */
    private ResourceLoader() {}

    /**
     * Load a resource from the classpath.
     *
     * @param resourceName The path of the resource, relative to the {@code ResourceLoader} class.
     * @return The content of the resource, as a string.
     */
    public static String loadResource(final String resourceName) {
        // A name without a leading '/' resolves against this class's package. The content is
        // decoded as UTF-8.
        final InputStream stream = ResourceLoader.class.getResourceAsStream(resourceName);
        if (stream == null) {
            throw new ResourceLoaderException("Cannot load resource: " + resourceName);
        }
        try (stream;
             final InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
             return IoUtils.toString(reader);
        } catch (final IOException ex) {
            // The message keeps the resource name, but the IOException is not attached as the
            // cause.
            throw new ResourceLoaderException("Cannot load resource: " + resourceName);
        }
    }
}
