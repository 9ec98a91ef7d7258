package com.amazon.cloudauth.client;

import java.util.Optional;

import javax.json.JsonObject;

/**
 * The JagrInfo class represents the response from the JagrInfo API.
 * It currently just reads the aaaIdentityId from the response.
 *
 */
public class JagrInfo {

    private final String aaaIdentityId;

    private JagrInfo(String aaaIdentityId) {
        this.aaaIdentityId = aaaIdentityId;
    }

    /**
     * Creates a JagrInfo object from a JSON object.
     *
     * @param jagrInfoJson the JagrInfo response as JSON
     * @return JagrInfo object
     */
    public static JagrInfo fromJson(JsonObject jagrInfoJson) {
        // Yields null when the field is missing or not a JSON string. aaaIdentityId() turns that
        // into an empty Optional.
        var aaaIdentityId = jagrInfoJson.getString("aaaIdentityId", null);

        return new JagrInfo(aaaIdentityId);
    }

    /**
     * Retrieves the aaaIdentityId from the JagrInfo response if present
     *
     * @return Optional aaaIdentityId
     */
    public Optional<String> aaaIdentityId() {
        return Optional.ofNullable(aaaIdentityId);
    }

    @Override
    public String toString() {
        // Prints "JagrInfo null" when the field was absent.
        return "JagrInfo " + aaaIdentityId;
    }
}
