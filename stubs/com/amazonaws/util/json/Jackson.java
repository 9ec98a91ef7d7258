// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): its JSON helper, handing on to jackson-databind.
package com.amazonaws.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class Jackson {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Jackson() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to parse Json String.", e);
        }
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
