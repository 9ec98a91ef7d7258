/*
 * Immutable HTTP response value built through a nested builder: the builder collects body,
 * headers, status code and status message, and build() passes itself to the private constructor,
 * which rejects any of them still null. Header lists are copied into unmodifiable collections, and
 * equality and hashing use all four fields.
 */
package com.amazon.cloudauth.http;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HttpResponse {
  private final String content;
  private final Map<String, List<String>> headers;
  private final int statusCode;
  private final String statusMessage;

  private HttpResponse(final Builder builder) {
    this.content = Objects.requireNonNull(builder.content, "content");
    this.headers = Objects.requireNonNull(builder.headers, "headers");
    // The builder keeps statusCode as a boxed Integer, so a missing withStatusCode call fails here
    // with NullPointerException; the value then unboxes into the int field.
    this.statusCode = Objects.requireNonNull(builder.statusCode, "statusCode");
    this.statusMessage = Objects.requireNonNull(builder.statusMessage, "statusMessage");
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getContent() {
    return content;
  }

  public Map<String, List<String>> getHeaders() {
    return headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Determine if response is successful: {@code 200 <= statusCode < 300}.
   */
  @SuppressWarnings("checkstyle:magicnumber")
  public boolean isOkay() {
    // Only 2xx counts: 200 and 299 are okay, but 199 and 300 are not, so redirects and errors both
    // return false.
    return 200 <= statusCode && statusCode < 300;
  }

  @Override
  public boolean equals(Object o) {
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain HttpResponse.
    if (o == null || getClass() != o.getClass()) return false;
    HttpResponse rhs = (HttpResponse) o;
    return content.equals(rhs.content)
      && headers.equals(rhs.headers)
      && statusCode == rhs.statusCode
      && statusMessage.equals(rhs.statusMessage);
  }

  @Override
  public int hashCode() {
    return Objects.hash(content, headers, statusCode, statusMessage);
  }

  @Override
  public String toString() {
    return "HttpResponse{" +
      "content=" + content +
      ",headers=" + headers +
      ",statusCode=" + statusCode +
      ",statusMessage=" + statusMessage +
      "}";
  }

  public static class Builder {
    @Nullable
    private String content;
    /**
     * Headers default to an empty map, so unlike the other three fields they need not be set
     * before build().
     */
    private Map<String, List<String>> headers = Collections.emptyMap();
    @SuppressWarnings("squid:S1700")
    @Nullable
    private Integer statusCode;
    @Nullable
    private String statusMessage;

    private Builder() { }

    public Builder withContent(final String content) {
      this.content = Objects.requireNonNull(content, "content");
      return this;
    }

    public Builder withHeaders(final Map<String, List<String>> headers) {
      // HashMap accepts the null key that HttpURLConnection uses for the status line. Each value
      // list is copied, so later changes to the caller's map or lists do not reach the response.
      final Map<String, List<String>> copy = new HashMap<>();
      for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
        copy.put(entry.getKey(), 
          Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
      }
      this.headers = Collections.unmodifiableMap(copy);
      return this;
    }

    public Builder withStatusCode(final int statusCode) {
      this.statusCode = statusCode;
      return this;
    }

    public Builder withStatusMessage(final String statusMessage) {
      this.statusMessage = Objects.requireNonNull(statusMessage, "statusMessage");
      return this;
    }

    public HttpResponse build() {
      return new HttpResponse(this);
    }
  }
}
