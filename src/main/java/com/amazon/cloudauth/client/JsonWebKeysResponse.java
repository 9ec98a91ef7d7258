/*
 * Turns a JWKS document's "keys" array into a map from key id to parsed JsonWebKey. Keys that fail
 * to parse are logged and skipped, and the map is exposed read-only.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.jwk.JsonWebKey;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonWebKeysResponse {

    private static final Logger log = LogManager.getLogger(JsonWebKeysResponse.class);

    public static final String KEYS_KEY = "keys";

    private final Map<String, JsonWebKey> keys;

    private JsonWebKeysResponse(Map<String, JsonWebKey> keys) {

        this.keys = keys;
    }

    public static JsonWebKeysResponse fromResponse(JsonObject response) {
        JsonArray keysJson = response.getJsonArray(KEYS_KEY);

        // Collectors.toMap throws IllegalStateException if two parsed keys share the same key id.
        Map<String, JsonWebKey> keys = keysJson.getValuesAs(JsonObject.class).stream()
                .map(x -> parseKey(x))
                .filter(x -> Objects.nonNull(x))
                .collect(Collectors.toMap(JsonWebKey::getKeyId, Function.identity()));

        return new JsonWebKeysResponse(keys);
    }

    private static JsonWebKey parseKey(JsonObject key) {
        try {
            return JsonWebKey.fromJson(key);
        } catch (ParseException e) {
            log.error("JsonWebKey {} failed to fromJson.", key, e);
            // Null marks a key that failed to parse. The filter in fromResponse drops it, so one
            // bad key does not reject the whole set.
            return null;
        }
    }

    public Map<String, JsonWebKey> getKeys() {
        // Returns a read-only view, so callers cannot change the stored map through it.
        return Collections.unmodifiableMap(keys);
    }
}
