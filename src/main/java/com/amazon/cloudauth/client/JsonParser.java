/*
 * Parses a string holding one JSON object and closes the reader afterwards. A JSON array or
 * malformed text makes readObject throw.
 */
package com.amazon.cloudauth.client;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

class JsonParser {
    private JsonParser() {
    }

    public static JsonObject parse(String json) {
        try (JsonReader jsonReader = Json.createReader(new StringReader(json))) {
            return jsonReader.readObject();
        }
    }
}
