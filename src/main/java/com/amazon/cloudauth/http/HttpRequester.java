package com.amazon.cloudauth.http;

import com.amazon.cloudauth.util.IoUtils;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches a URL over HTTP(S) and reads status, headers and the whole body into an HttpResponse.
 * The connector is swappable so tests can supply their own connections.
 */
public class HttpRequester {
  private static final Logger log = LogManager.getLogger();
  private static final Pattern CONTENT_TYPE_SPLITTER = Pattern.compile("\\s*;\\s*");

  public UrlConnector connector;

  /**
   * Create a new HTTP requester.
   */
  public HttpRequester() {
    this(new UrlConnector());
  }

  /**
   * Create a new HTTP requester with the given URL connector, so the
   * HTTP connection can be injected.
   * @param connector URL connector used by this {@link HttpRequester}
   */
  public HttpRequester(final UrlConnector connector) {
    this.connector = Objects.requireNonNull(connector);
  }

  /**
   * Perform an HTTP GET request on a URL.
   * 
   * @param url HTTP(s) URL to perform GET on
   * @return complete resulting content
   * @throws IOException on input/output error
   */
  public HttpResponse get(final URL url) throws IOException {
    // UrlConnector rejects any URL that is not http or https with IllegalArgumentException before
    // a connection is opened.
    final HttpURLConnection connection = connector.connect(url);
    try {
      return toResponse(connection);
    } finally {
      // Runs even when reading fails, so the connection is always released.
      connection.disconnect();
    }
  }

  /**
   * Get the entire response into a string.
   * 
   * @param connection HTTP connection to read response from
   * @return entire response body
   * @throws IOException on input/output error
   */
  private static String readFully(final HttpURLConnection connection) throws IOException {
    // HttpURLConnection gives an error stream only when the server answered with an error status
    // and a body. Reading getInputStream after an error status would throw instead, so an error
    // without a body reads as empty.
    final boolean errorCode = (connection.getErrorStream() != null);
    if (!errorCode && connection.getResponseCode() >= 400) {
      return "";
    }
    final InputStream stream = (errorCode ? connection.getErrorStream() : connection.getInputStream());

    // The body is decoded with the charset from Content-Type, falling back to UTF-8.
    try (Reader reader = new InputStreamReader(stream, toCharset(connection.getContentType()))) {
      return IoUtils.toString(reader);
    }
  }

  /**
   * Extract charset from content-type.
   * <p>
   * If the input string is null or the charset can't be identified, default to
   * {@link StandardCharsets#UTF_8}.
   * 
   * @param contentType optional value of content-type header
   * @return non-null Charset
   */
  private static Charset toCharset(final @Nullable String contentType) {
    if (contentType == null) return StandardCharsets.UTF_8;

    // The whole header is lowercased, so "text/html; Charset=ISO-8859-1" yields the parameter
    // "charset=iso-8859-1".
    final String normalized = contentType.trim().toLowerCase();
    for (final String parameter : CONTENT_TYPE_SPLITTER.split(normalized)) {
      if (parameter.startsWith("charset=")) {
        final String value = parameter.substring(parameter.indexOf('=') + 1);
        try {
          // Unknown or malformed names throw subclasses of IllegalArgumentException; those are
          // logged and the next parameter is tried.
          return Charset.forName(value);
        } catch (final IllegalArgumentException e) {
          log.debug("bad encoding in content-type: " + contentType, e);
        }
      }
    }

    return StandardCharsets.UTF_8;
  }

  /**
   * Convert HTTP connection response to an HTTP response.
   * 
   * @param connection HTTP connection that is connected
   * @return response
   * @throws IOException if an input/output error occurs
   */
  private static HttpResponse toResponse(final HttpURLConnection connection) throws IOException {
    // The status is read before the body, and getResponseCode sends the request if it has not gone
    // yet.
    final int statusCode = connection.getResponseCode();
    final String statusMsg = connection.getResponseMessage();
    final Map<String, List<String>> headers = connection.getHeaderFields();
    final String content = readFully(connection);

    return HttpResponse.builder()
      .withContent(content)
      .withHeaders(headers)
      .withStatusCode(statusCode)
      .withStatusMessage(statusMsg)
      .build();
  }
}
