/*
 * Holds the cdo_id, sub and aud values from a bootstrap JSON reply. fromJson reads the two
 * strings, getAudiences turns the aud array into a set, and the constructor rejects null ids and
 * exposes audiences read-only.
 */
package com.amazon.cloudauth.client;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;

/**
 * Represents the information that the Bootstrap returns in its response.
 *
 */
public class BootstrapResponse {

    private String cdoId;
    private String subject;
    private Set<String> audiences;

    BootstrapResponse(final String cdoId, final String subject, final Set<String> audiences) {
        this.cdoId = Objects.requireNonNull(cdoId, "cdoId");
        this.subject = Objects.requireNonNull(subject, "subject");
        this.audiences = Collections.unmodifiableSet(audiences);
    }

    public String getCdoId() {
        return cdoId;
    }

    public String getSubject() {
        return subject;
    }

    public Set<String> getAudiences() {
        return audiences;
    }

    public static BootstrapResponse fromJson(final JsonObject json) {
        // javax.json's getString(name) throws NullPointerException when the field is absent and
        // ClassCastException when it is not a string.
        String cdoId = json.getString("cdo_id");
        String subject = json.getString("sub");
        Set<String> audiences = getAudiences(json);
        return new BootstrapResponse(cdoId, subject, audiences);
    }

    private static Set<String> getAudiences(final JsonObject json) {
        // An absent aud gives an empty set. A single string instead of an array makes getJsonArray
        // throw ClassCastException. Non-string elements fail during the mapping, and duplicates
        // collapse into one.
        JsonArray audienceArray = json.getJsonArray("aud");
        if (audienceArray != null) {
            List<JsonString> audienceStrings = audienceArray.getValuesAs(JsonString.class);
            return audienceStrings.stream().map(JsonString::getString).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Compares all three fields; audience order does not matter because audiences are held as a
     * set.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BootstrapResponse that = (BootstrapResponse) o;
        return Objects.equals(cdoId, that.cdoId)
            && Objects.equals(subject, that.subject)
            && Objects.equals(audiences, that.audiences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cdoId, subject, audiences);
    }
}
