/*
 * Shares one JSON builder factory, created with an empty configuration map, for object and array
 * builders, and parses a string holding a JSON object. The constructor throws, so even reflective
 * instantiation fails.
 */
package com.amazon.cloudauth.util;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

public class JsonUtils {

    private JsonUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(java.util.Collections.emptyMap());

    public static JsonObjectBuilder objectBuilder() {
        return JSON_BUILDER_FACTORY.createObjectBuilder();
    }

    public static JsonArrayBuilder arrayBuilder() {
        return JSON_BUILDER_FACTORY.createArrayBuilder();
    }

    /**
     * Reads one top-level object, and the try-with-resources closes the reader even when parsing
     * throws.
     */
    public static JsonObject parse(final String json) {
        try (final JsonReader jsonReader = Json.createReader(new StringReader(json))) {
            return jsonReader.readObject();
        }
    }
}
