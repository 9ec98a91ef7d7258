package com.amazon.cloudauth.openid;

import com.amazon.cloudauth.client.CloudAuthClientException;
import com.amazon.cloudauth.client.CloudAuthCredentials;
import com.amazon.cloudauth.client.CloudAuthRequest;
import com.amazon.cloudauth.client.CloudAuthResponse;
import com.amazon.cloudauth.client.CloudAuthServerException;
import com.amazon.cloudauth.client.ErrorDetails;
import com.amazon.cloudauth.client.Method;
import com.amazon.cloudauth.client.RedirectFilter;
import com.amazon.cloudauth.client.SigV4Filter;
import com.amazon.cloudauth.openid.constants.OIDCRequestParameter;

import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client to handle OIDC Requests and Responses. Requires AWS credentials or Apollo client
 * credentials to create.
 */
public final class CloudAuthOpenIdClient implements OpenIdClient {
  private static final Logger log = LogManager.getLogger(CloudAuthOpenIdClient.class);

  /**
   * One client per distinct credentials for the whole process. Entries are never removed. Sharing
   * is decided by the credentials' own equals and hashCode.
   */
  private static final Map<InstanceKey, CloudAuthOpenIdClient> INSTANCE_MAP =
      new ConcurrentHashMap<>();
  private final CloudAuthCredentials credentials;
  private final CloudAuthOpenIdCache cache;

  private CloudAuthOpenIdClient(CloudAuthCredentials credentials) {
    this(credentials, new CloudAuthOpenIdCache(Clock.systemUTC()));
  }

  /**
   * iVar to facilitate unit testing. Allows for injection of the cache.
   *
   * @param credentials The CloudAuth credentials.
   * @param cache The cache to use.
   */
  CloudAuthOpenIdClient(CloudAuthCredentials credentials, CloudAuthOpenIdCache cache) {
    this.credentials = credentials;
    this.cache = cache;
  }

  /**
   * Gets an instance of the {@link CloudAuthOpenIdClient} for the given authentication credentials
   *
   * @param credentials {@link CloudAuthCredentials} containing AWS or Apollo credentials.
   * @return An instance of the client.
   * @see CloudAuthCredentials
   */
  public static CloudAuthOpenIdClient getInstance(CloudAuthCredentials credentials) {
    // computeIfAbsent creates at most one client per key, so concurrent callers with equal
    // credentials receive the same instance. Null credentials fail in InstanceKey with a
    // NullPointerException.
    return INSTANCE_MAP.computeIfAbsent(
        new InstanceKey(credentials),
        k -> {
          return new CloudAuthOpenIdClient(k.credentials);
        });
  }

  /**
   * Parses the <tt>location</tt> header from a 30x response to see if it is an OIDC redirect
   * request. If so, returns the <tt>OIDCRequest</tt> object for authenticated OIDC endpoints.
   *
   * <p>Application developers using the {@link CloudAuthOpenIdClient} can use this method to simply
   * indicate which requests should trigger an authentication flow. The application can determine
   * whether the redirect is for authentication, re-authentication, or logout.
   *
   * @param locationHeaderValue The value of the <tt>location</tt> header returned by the server in
   *     a 30x response.
   * @return {@link Optional#empty()} if the URI is not an OIDC redirect request. Otherwise, an
   *     {@link OIDCRequest} containing the included OIDC parameters, such as the scope, response
   *     type, and redirect URI.
   */
  @Override
  public Optional<OIDCRequest> parseRedirect(URI locationHeaderValue) {
    OIDCRequest request;
    try {
      // Only IllegalArgumentException is turned into an empty result; that includes a malformed
      // redirect_uri. Any other exception propagates to the caller.
      request = OIDCRequest.fromUri(locationHeaderValue);
    } catch (IllegalArgumentException e) {
      log.warn("Malformed parameters for CloudAuth OIDC: {}", e.getMessage());
      log.debug("Not an OIDC redirect. Returning empty value");
      return Optional.empty();
    }
    return Optional.of(request);
  }

  /**
   * Retrieves OIDC Tokens based on the String associated with <tt>resource</tt>. <tt>resource
   * </tt>should uniquely identify the resource in the application that requires these OIDC Tokens.
   *
   * <p>Calling this method with different resource values will result in multiple calls to the TRI
   * endpoint, even if the resource values result in the same OIDC URL. Application developers
   * should limit values passed as resource to limit the size of the OIDCRequest cache.
   *
   * <p>Since the CloudAuthOpenIdClient can not access the user's credentials from the
   * <code>Location</code> response header, the developer's application must already know the user's
   * credentials. Credentials for the user are stored in the provided {@link CloudAuthCredentials}
   * used to instantiate this {@link CloudAuthOpenIdClient}.
   *
   * @param resource String uniquely identifying the resource in the application.
   * @return The OIDCResponse mapped to the <tt>resource</tt>. An empty {@link
   *     Optional} indicates that no OIDCRequest was cached for the given resource.
   * @throws CloudAuthClientException If the OIDCRequest cannot be converted to a URL or the URL
   *     request.
   * @throws CloudAuthServerException If the request is denied by the authenticator.
   */
  @Override
  public Optional<OIDCResponse> getOIDCTokens(String resource)
      throws CloudAuthClientException, CloudAuthServerException {
    // No network call is made for a resource with no stored request. Requests are stored only by
    // fetchOIDCTokens.
    Optional<OIDCRequest> cachedRequest = cache.getRequest(resource);
    if (!cachedRequest.isPresent()) {
      return Optional.empty();
    }

    final OIDCRequest request = cachedRequest.get();
    Optional<OIDCResponse> response = cache.getResponse(request);
    if (response.isPresent()) {
      return response;
    }

    // There is no lock around fetch and store. Concurrent callers that miss the cache each send a
    // request, and the last put wins.
    final OIDCResponse receivedResponse = sendOIDCRequest(request);
    cache.putResponse(request, receivedResponse);
    return Optional.of(receivedResponse);
  }

  /**
   * Fetches OIDC Tokens based on the calling code's knowledge of <tt>resource</tt> and <tt>request
   * </tt>. <tt>resource</tt> should uniquely identify the resource in the application that requires
   * these OIDC Tokens and <tt>request</tt> should be the corresponding request.
   *
   * <p>If <tt>request</tt> hasn't previously been cached for the <tt>resource</tt> the new request
   * will be cached.
   *
   * <p>Calling this method with different resource values will result in multiple calls to the TRI
   * endpoint, even if the resource values result in the same OIDC URL. Application developers
   * should limit values passed as resource to limit the size of the OIDCRequest cache.
   *
   * <p>Since the CloudAuthOpenIdClient can not access the user's credentials from the
   * <code>Location</code> response header, the developer's application must already know the user's
   * credentials. Credentials for the user are stored in the provided {@link CloudAuthCredentials}
   * used to instantiate this {@link CloudAuthOpenIdClient}.
   *
   * @param resource String uniquely identifying the resource in the application.
   * @param request The {@link OIDCRequest} for the resource
   * @return The {@link OIDCResponse} mapped to the <tt>resource</tt>.
   * @throws CloudAuthClientException If the OIDCRequest cannot be converted to a URL or the URL
   *     request.
   * @throws CloudAuthServerException If the request is denied by the authenticator.
   */
  @Override
  public OIDCResponse fetchOIDCTokens(String resource, OIDCRequest request)
      throws CloudAuthClientException, CloudAuthServerException {
    Optional<OIDCRequest> cachedRequest = cache.getRequest(resource);
    // When the same request is already stored for this resource, a new request is always sent and
    // replaces the cached response. Any unexpired cached response is bypassed.
    if (cachedRequest.isPresent() && request.equals(cachedRequest.get())) {
      OIDCResponse response = sendOIDCRequest(request);
      cache.putResponse(request, response);
      return response;
    } else {
      // Resource requests have changed or aren't cached for this resource yet
      // Overwrite the cached request with the request for this resource
      cache.putRequest(resource, request);
      // Another resource holding an equal request may already have cached a response. It is reused
      // if its ID token is unexpired.
      Optional<OIDCResponse> cachedResponse = cache.getResponse(request);
      if (cachedResponse.isPresent()) {
        return cachedResponse.get();
      }

      final OIDCResponse response = sendOIDCRequest(request);
      cache.putResponse(request, response);
      return response;
    }
  }

  @SuppressWarnings(
      "checkstyle:MethodLength") // Disable method length checks since this method is where all
                                 // client cert and SigV4 setup occurs
  private OIDCResponse sendOIDCRequest(OIDCRequest oidcRequest)
      throws CloudAuthClientException, CloudAuthServerException {
    // Converts to a GET request to the server
    URL requestUrl = oidcRequest.toUrl(this.credentials);

    CloudAuthRequest.Builder builder =
        CloudAuthRequest.from(requestUrl)
            .method(Method.GET)
            .param(OIDCRequestParameter.RESPONSE_TYPE.value(), oidcRequest.getResponseType().toString())
            .param(OIDCRequestParameter.SCOPES.value(), String.join(" ", oidcRequest.getScopes()))
            .param(OIDCRequestParameter.CLIENT_ID.value(), oidcRequest.getClientId())
            .param(OIDCRequestParameter.REDIRECT_URI.value(), oidcRequest.getRedirectUri().toString());

    // response_mode is sent only when present.
    Optional<String> responseMode = oidcRequest.getResponseMode();
    if (responseMode.isPresent()) {
        builder.param(OIDCRequestParameter.RESPONSE_MODE.value(), responseMode.get());
    }

    // Forwards every extra entry, including state and nonce, which live in the same map.
    oidcRequest
        .getParameters()
        .entrySet()
        .forEach(e -> builder.param(e.getKey(), e.getValue()));

    final CloudAuthCredentials.AuthType authType = this.credentials.getAuthType();
    // Each case casts to the credentials subclass matching the auth type. A mismatch between the
    // type and the class fails with ClassCastException.
    switch (authType) {
      case NONE:
        // Use the default SslContext in HTTPS
        break;
      case APOLLO:
        builder.sslContext(getSslContext((CloudAuthCredentials.ClientCertificate) this.credentials));
        break;
      case IAM:
        CloudAuthCredentials.AwsCredentials credentials =
            (CloudAuthCredentials.AwsCredentials) this.credentials;
        // Requests are signed with the given provider and region.
        builder.filter(new SigV4Filter(credentials.getCredentialsProvider(), credentials.getSigningRegion()));
        // We need to add the redirect filter to allow the OIDC flow to execute
        builder.filter(new RedirectFilter(oidcRequest.getIssuer()));
        break;
      default:
        // Unchecked, so it is not reported as a CloudAuthClientException.
        throw new RuntimeException(
            "Unknown AuthType for credentials. Received type: " + authType);
    }

    CloudAuthResponse response = builder.build().invoke();

    // Parse the response
    final String locationHeaderValue = response.getFirstHeader("Location");
    // The result comes only from the Location header, and the status code is not checked here. A
    // missing or empty header becomes a server exception carrying the status and error details.
    if (locationHeaderValue == null || locationHeaderValue.isEmpty()) {
      ErrorDetails errorDetails =
          ErrorDetails.builder().from(response).build();

      throw new CloudAuthServerException(
          "Received null or empty location header from CloudAuthResponse.", errorDetails, response.getStatus());
    }

    // A malformed header value throws an unchecked IllegalArgumentException, which is not wrapped.
    URI responseLocationHeaderUri = URI.create(locationHeaderValue);
    // The original request is passed along so the response can be tied to it.
    return OIDCResponse.fromUriAndOIDCRequest(responseLocationHeaderUri, oidcRequest);
  }

  private SSLContext getSslContext(CloudAuthCredentials.ClientCertificate credentials) {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // The null trust managers and null random source make the JSSE defaults apply. Only the key
      // managers come from the credentials.
      context.init(credentials.getKeyManagers(), null, null);
      return context;
    } catch (NoSuchAlgorithmException | KeyManagementException ex) {
      // Checked setup failures are rethrown unchecked.
      throw new RuntimeException("Error while creating an SSLContext: ", ex);
    }
  }

  /**
   * Equality and hash delegate entirely to the credentials. Credentials that compare by identity
   * therefore get one client per object.
   */
  private static final class InstanceKey {
    private final CloudAuthCredentials credentials;

    private InstanceKey(CloudAuthCredentials credentials) {
      this.credentials = Objects.requireNonNull(credentials, "credentials");
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      InstanceKey that = (InstanceKey) o;
      return Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
      return Objects.hash(credentials);
    }
  }
}
