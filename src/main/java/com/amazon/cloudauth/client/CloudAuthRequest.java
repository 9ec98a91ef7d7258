/*
 * Describes one HTTPS call to the service and runs it. The Builder collects the URL, the method
 * (POST by default), a random request id, headers, params, filters and an optional TLS context.
 * build() links the filters so that each one registers the next, then the constructor copies every
 * collection, moves GET params into the URL query and adds the request-id header. invoke() tags
 * log lines with the request id and passes the request to the first filter. call() does the
 * network exchange: it opens the connection, writes POST params as a form body, reads the reply
 * and wraps it in a CloudAuthResponse.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.client.constants.Header;
import com.amazon.cloudauth.logging.ExtendedLogger;
import com.amazon.cloudauth.util.IoUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.logging.log4j.CloseableThreadContext;

/**
 * This is a CloudAuthRequest that is typically passed to a CloudAuthFilter.
 */
public final class CloudAuthRequest {
    /**
     * The charset is kept as a name because URLEncoder.encode(String, String) and
     * String.getBytes(String) take a name, which is why both callers must handle
     * UnsupportedEncodingException.
     */
    private static final String UTF_8 = StandardCharsets.UTF_8.name();
    private static final ExtendedLogger log = ExtendedLogger.create(CloudAuthRequest.class);

    private final URL url;
    private final URI uri;
    private final Method method;
    private final UUID requestId;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final List<CloudAuthFilter> filters;
    private final SSLContext sslContext;
    /**
     * The URL is computed from the builder's method and params, so a GET request's params end up
     * in its query. The request-id header is put after the header map is copied, so it replaces
     * any caller value stored under the same key.
     */
    private CloudAuthRequest(@NonNull Builder builder) {
        this.url = builder.getUrlWithQueryString();
        this.method = builder.method;
        this.requestId = builder.requestId;
        this.headers = new HashMap<>(builder.headers);
        this.headers.put(Header.AMAZON_REQUEST_ID.value(), this.requestId.toString());
        this.params = new HashMap<>(builder.params);
        this.filters = new ArrayList<>(builder.filters);
        this.sslContext = builder.sslContext;
        try {
            // The URI comes from the final URL, so build() throws IllegalArgumentException when
            // that URL is not a valid URI.
            this.uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("URL isn't a valid URI" + url, e);
        }
    }

    /**
     * Throws MalformedURLException when the string cannot be parsed as a URL.
     */
    public static Builder from(String url) throws MalformedURLException {
        return from(new URL(url));
    }

    public static Builder from(final URL url) {
        return new Builder(url);
    }
    
    /**
     * For GET the copied URL already carries a query. getUrlWithQueryString strips it and rebuilds
     * it from the copied params, so the query is not doubled. The TLS context is copied too.
     */
    public static Builder from(final CloudAuthRequest request) {
        // The filter objects are shared with the original request, and building the copy
        // re-registers the links between them.
        Builder copy = from(request.url)
            .method(request.method)
            .requestId(request.requestId)
            .headers(request.headers)
            .params(request.params)
            .filters(request.filters);
        // Assigned directly because the sslContext setter rejects null, and the original request
        // may have no context.
        copy.sslContext = request.sslContext;
        return copy;
    }

    /**
     * An empty Optional lets callers skip the query or body entirely. For example, {a=1, b=x y}
     * gives "a=1&b=x+y", with pairs in HashMap iteration order.
     */
    private static Optional<String> produceUrlParameters(final Map<String, String> params) {
        if (params.isEmpty()) {
            return Optional.empty();
        }
        
        return Optional.of(params.entrySet().stream()
                .map(CloudAuthRequest::encodeParam)
                .collect(Collectors.joining("&")));
    }
    
    private static String encodeParam(final Map.Entry<String, String> param) {
        try {
            return URLEncoder.encode(param.getKey(), UTF_8) + "=" + URLEncoder.encode(param.getValue(), UTF_8);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 must be supported by every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException("UTF-8 encoding does not exist. This should not happen", e);
        }
    }

    public URL getUrl() {
        return url;
    }

    public URI getUri() {
        return uri;
    }

    public Method getMethod() {
        return method;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public Map<String, String> getHeaders() {
        // Returns a copy, so changes made by the caller do not reach the headers that are sent.
        return new HashMap<>(headers);
    }

    /**
     * Client and server failures are logged and rethrown unchanged. Other runtime exceptions pass
     * through without that log line. The finally block removes the requestId log context from the
     * thread on every path.
     */
    public CloudAuthResponse invoke() throws CloudAuthClientException, CloudAuthServerException {
        final CloseableThreadContext.Instance threadContext = CloseableThreadContext.put("requestId", requestId.toString());
        try {
            log.info("Starting request {} for '{}'", requestId, url);
            // The builder starts with one filter, and build() chained the list, so invoking the
            // first filter runs through all of them.
            final CloudAuthResponse result = filters.get(0).invoke(this);
            log.info("Finished request {} for '{}'", requestId, url);
            return result;
        } catch (CloudAuthClientException | CloudAuthServerException e) {
            log.warn("Request {} failed for '{}': {}", requestId, url, e.getMessage());
            throw e;
        } finally {
            if (threadContext != null) {
                threadContext.close();
            }
        }
    }

    /**
     * Turns every I/O failure into CloudAuthClientException. SSLException and ConnectException are
     * subclasses of IOException, so they must be caught before the general IOException handler.
     */
    CloudAuthResponse call() throws CloudAuthClientException {
        log.debug("Calling out to: " + url.toString());
        try {
            final HttpsURLConnection connection = createConnection();
            postData(connection);
            int statusCode = connection.getResponseCode();
            final String body;
            // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so any status
            // outside 200 to 299 is read from the error stream instead. That stream may be null.
            if (statusCode >= 200 && statusCode < 300) {
                body = fetchBody(connection.getInputStream());
            } else {
                body = fetchBody(connection.getErrorStream());
            }
            return CloudAuthResponse.from(this)
                    .payload(body)
                    .status(statusCode)
                    .headers(connection.getHeaderFields())
                    .build();
        } catch (final SSLException e) {
            final String msg = "TLS error while calling the CloudAuth service";
            log.security(msg, e);
            throw new CloudAuthClientException(msg, e);
        } catch (final ConnectException e) {
            if(e.getMessage().contains("timed out")) {
                throw new CloudAuthClientException("Failed to make standard request: " + e.getMessage()
                        + ". In Native AWS, this is probably actually 'No route to host' or 'Connection refused'", e);
            } else {
                throw new CloudAuthClientException("Failed to make standard request: " + e.getMessage(), e);
            }
        } catch (final IOException e) {
            throw new CloudAuthClientException("Failed to make standard request: " + e.getMessage(), e);
        }
    }

    private HttpsURLConnection createConnection() throws IOException {
        HttpsURLConnection connection;
        // Without a configured context, the single-argument overload is used.
        if (sslContext == null) {
            connection = HttpsConnectionBuilder.getHttpsConnection(url);
        } else {
            connection = HttpsConnectionBuilder.getHttpsConnection(url, sslContext);
        }
        connection.setRequestMethod(method.name());
        for (final Map.Entry<String, String> header: headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Redirects are not followed, so a 3xx reply is returned as the response and its body is
        // read from the error stream.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Writes a body only for POST requests that have params. For example, params {grant_type=x}
     * send "grant_type=x". In every other case no output is opened.
     */
    private void postData( final HttpsURLConnection connection) throws IOException {
    	if (method != Method.POST) {
    		return;
    	}
        final Optional<String> urlParameters = produceUrlParameters(params);
        if (!urlParameters.isPresent()) {
        	return;
        }
        // This must come before getOutputStream, otherwise the connection refuses to provide an
        // output stream.
        connection.setDoOutput(true);
        // Closing the stream finishes the body before call() asks for the response code.
        try (OutputStream out = connection.getOutputStream()) {
        	out.write(urlParameters.get().getBytes(UTF_8));
        }
        
    }

    private String fetchBody(final InputStream in) throws IOException {
        // A missing stream becomes "", so the payload built by call() is never null.
        if (in == null) {
            return "";
        }
        // Closing the reader also closes the underlying stream.
        try (InputStreamReader reader = new InputStreamReader(in, UTF_8)) {
            return IoUtils.toString(reader);
        }
    }

    public static class Builder {
        private URL url;
        private UUID requestId = UUID.randomUUID();
        private Method method = Method.POST;
        private Map<String, String> headers = new HashMap<>();
        private Map<String, String> params = new HashMap<>();
        /**
         * The default list holds one empty filter. filter() appends after it, so it stays first in
         * the chain unless filters() replaces the whole list.
         */
        private List<CloudAuthFilter> filters = new ArrayList<>(Collections.singleton(CloudAuthFilter.empty()));
        private SSLContext sslContext;

        private Builder(final URL url) {
            this.url = Objects.requireNonNull(url);
        }

        public Builder requestId(final UUID requestId) {
            this.requestId = Objects.requireNonNull(requestId);
            return this;
        }

        public Builder filters(final List<CloudAuthFilter> filters) {
            // Replaces the whole list, including the default filter, with a copy of the given
            // list.
            this.filters = new ArrayList<>(com.amazon.cloudauth.util.Collections.requireNonEmpty(filters, "filters"));
            return this;
        }
        
        public Builder filter(@NonNull final CloudAuthFilter filter) {
            this.filters.add(Objects.requireNonNull(filter, "filter"));
            return this;
        }

        public Builder sslContext(final SSLContext sslContext) {
            this.sslContext = Objects.requireNonNull(sslContext, "sslContext");
            return this;
        }

        public Builder url(final URL url) {
            this.url = Objects.requireNonNull(url, "url");
            return this;
        }
        
        public Builder method(final Method method) {
            this.method = Objects.requireNonNull(method);
            return this;
        }
        
        /**
         * Enum.valueOf needs the exact constant name. Any other text, such as "post", throws
         * IllegalArgumentException.
         */
        public Builder method(final String method) {
            this.method = Method.valueOf(method);
            return this;
        }

        /**
         * Replaces every param that was set earlier with a copy of the given map.
         */
        public Builder params(final Map<String, String> params) {
            this.params = new HashMap<>(Objects.requireNonNull(params));
            return this;
        }
        
        public Builder param(final TokenParams key, final String value) {
            return param(key.value(), value);
        }

        /**
         * A null key or value adds nothing, unlike the String overload, which stores whatever it
         * is given.
         */
        public Builder param(final TokenParams key, final URI value) {
            if (value == null || key == null) {
                return this;
            }
            return param(key.value(), value.toString());
        }

        public Builder param(final String key, final String value) {
            // An existing value under the same key is replaced.
            this.params.put(key, value);
            return this;
        }

        public Builder headers(final Map<String, String> headers) {
            this.headers = new HashMap<>(Objects.requireNonNull(headers));
            return this;
        }
        
        public Builder header(final String key, final String value) {
            // Keys are matched case-sensitively here, so "Accept" and "accept" are both kept and
            // both sent.
            this.headers.put(key, value);
            return this;
        }
        
        public Builder header(final Header key, final String value) {
            header(key.value(), value);
            return this;
        }

        /**
         * Each call links the filters again and creates a new request from the builder's current
         * state.
         */
        public CloudAuthRequest build() {
            ensureFilterOrder();
            return new CloudAuthRequest(this);
        }

        /*
         * Cascades the filters such that
         * invoking the first filter will go through them all first.
         */
        private void ensureFilterOrder() {
            // For filters [A, B, C], A registers B and B registers C. The last filter registers
            // nothing.
            CloudAuthFilter prevFilter = null;
            for (final CloudAuthFilter filter : filters) {
                if (prevFilter != null) {
                    prevFilter.registerNext(filter);
                }
                prevFilter = filter;
            }
        }

        public URL getUrlWithQueryString() {
            if (method != Method.GET) {
                return url;
            }

            final String urlString = url.toExternalForm();
            // A limit of 2 splits only at the first '?', and element 0 is everything before it.
            final String urlStringWithoutQuery = urlString.split("\\?", 2)[0];

            final Optional<String> paramString = produceUrlParameters(params);
            final String query = paramString.map(s -> "?" + s).orElse("");
            final String urlWithQuery = urlStringWithoutQuery + query;

            try {
                return new URL(urlWithQuery);
            } catch (final MalformedURLException ex) {
                // This surfaces as an IllegalArgumentException thrown from build().
                throw new IllegalArgumentException("Unable to get query for " + urlWithQuery, ex);
            }
        }
    }

}
