/*
 * Holds the status, body, headers and originating request of a completed call. Responses are
 * created through a Builder, either from a request, as CloudAuthRequest.call does, or copied from
 * another response. Header maps are deep-copied when they go into a builder and when they come out
 * of a response. Header lookups ignore case, and the JSON body is parsed on the first getJson call
 * and then cached.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.client.constants.Header;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This models a response
 */
public final class CloudAuthResponse {
	private static final Logger log = LogManager.getLogger(CloudAuthResponse.class);
	private final int status;
	private final String payload;
	private final CloudAuthRequest request;
	private final Map<String, List<String>> headers;
	/**
	 * Not final: it stays null until getJson first parses the payload successfully.
	 */
	private JsonObject jsonObject;

	private CloudAuthResponse(final int status, final String payload, final CloudAuthRequest request,
			Map<String, List<String>> headers) {
		// A null map becomes an empty one, so the header lookups below never touch null.
		if (headers == null) {
			headers = new HashMap<>();
		}
		this.status = status;
		this.payload = payload;
		this.request = request;
		this.headers = headers;
	}

	    /**
     * @return a copy of the response header keys and their values. Changing it does not alter the original response
     */
    public Map<String, List<String>> getHeaders() {
        Map<String, List<String>> response = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Each value list is copied as well, so the caller cannot change the lists this
            // response holds.
            response.put(entry.getKey(), new LinkedList<>(entry.getValue()));
        }
        return response;
    }

    //not threadsafe
    public JsonObject getJson() {
        // If parsing throws, nothing is cached, and the next call tries to parse again.
        if (jsonObject == null) {
            this.jsonObject = JsonParser.parse(this.payload);
        }
        return jsonObject;
    }

    /**
     * convenience for getFirstHeader(header.value())
     *
     * @return the first value of this header key or null
     */
    public String getFirstHeader(final Header key) {
        return getFirstHeader(key.value());
    }

    /**
     * @return the first value of this header key or null
     */
    public String getFirstHeader(final String key) {
        final List<String> resultList = getHeader(key);
        // Returns null both when the header is absent and when it is present with no values.
        if (resultList == null || resultList.isEmpty()) {
            return null;
        }
        return resultList.get(0);
    }

    /**
     * @return case insensitive list of values for the given key or null
     */
    public List<String> getHeader(final String key) {
        // A linear scan that ignores case. The null key that HttpURLConnection uses for the status
        // line never matches, because equalsIgnoreCase(null) is false. If two keys differ only in
        // case, HashMap order decides which one is returned.
        return headers.entrySet().stream()
                .filter(e -> key.equalsIgnoreCase(e.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

	public int getStatus() {
		return this.status;
	}

	public String getPayload() {
		return this.payload;
	}

	public CloudAuthRequest getRequest() {
		return this.request;
	}

	public static Builder from(final CloudAuthRequest request) {
		return new Builder(request);
	}

	public static Builder from(final CloudAuthResponse response) {
		return new Builder(response);
	}

	public static class Builder {
		private int status;
		private String payload;
		private CloudAuthRequest request;
		private Map<String, List<String>> headers;

		/**
		 * Status stays 0, and payload and headers stay null, until they are set.
		 */
		private Builder(final CloudAuthRequest request) {
			this.request = request;
		}

      private Builder(CloudAuthResponse response) {
          this.request = response.request;
          this.status = response.status;
          this.payload = response.payload;
          // getHeaders gives this builder its own deep copy of the source response's headers.
          this.headers = response.getHeaders();
      }
      
		public Builder payload(final String payload) {
			this.payload = payload;
			return this;
		}

		public Builder status(final int status) {
			this.status = status;
			return this;
		}

      public Builder headers(final Map<String, List<String>> headers) {
          // A null map is ignored and the previous headers are kept. Any other map replaces them
          // with a deep copy.
          if (headers == null) {
              return this;
          }
          final Map<String, List<String>> toStore = new HashMap<>();
          for (final Map.Entry<String, List<String>> entry : headers.entrySet()) {
              toStore.put(entry.getKey(), new LinkedList<>(entry.getValue()));
          }
          this.headers = toStore;
          return this;
      }

		public Builder header(final String key, final String value) {
			if (headers == null) {
				headers = new HashMap<>();
			}
			// Repeated calls with the same key add values to one list, so "A" then "B" gives [A,
			// B].
			final List<String> headerList = headers.computeIfAbsent(key, k -> new LinkedList<>());
			headerList.add(value);
			return this;
		}

		public Builder header(final Header key, final String value) {
			header(key.value(), value);
			return this;
		}

		public CloudAuthResponse build() {
			if (headers == null) {
				headers = Collections.emptyMap();
			}
			// The response stores this map object itself rather than a copy.
			final CloudAuthResponse response = new CloudAuthResponse(status, payload, request, headers);
			// The builder goes on with its own copy, so a later header() leaves the built response as it is.
			headers = response.getHeaders();
			return response;
		}
	}

}
