package com.amazon.cloudauth.openid;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Caches OIDC Requests and their corresponding Responses */
class CloudAuthOpenIdCache {
  /**
   * Maps each caller-chosen resource identifier to its request. Entries are only replaced by a
   * later put or dropped by reset, never expired, so this map grows with the number of distinct
   * identifiers.
   */
  private final ConcurrentMap<String, OIDCRequest> requestCache;
  /**
   * Keyed by OIDCRequest equality, so identifiers holding equal requests share one cached
   * response.
   */
  private final ConcurrentMap<OIDCRequest, OIDCResponse> responseCache;
  private final Clock clock;

  /**
   * iVar for unit testing to allow for the injection of a mock Clock
   *
   * @param clock The clock to use to determine if the IDT is expired
   */
  CloudAuthOpenIdCache(Clock clock) {
    requestCache = new ConcurrentHashMap<>();
    responseCache = new ConcurrentHashMap<>();
    this.clock = Objects.requireNonNull(clock);
  }

  public CloudAuthOpenIdCache() {
    this(Clock.systemUTC());
  }

  /** Reset this cache */
  void reset() {
    requestCache.clear();
    responseCache.clear();
  }

  /**
   * Puts an OIDC request in the cache associated with a {@link String}. The string is used to
   * identify the authenticated or unauthenticated request. The string should uniquely identify the
   * resource in the application that requires these OIDC Tokens.
   *
   * <p>Application developers should limit identifiers in the cache to prevent memory leaks
   * triggered by denial-of-service attacks.
   *
   * @param identifier A string unique to the application's resource
   * @param request The {@link OIDCRequest}. Since the CloudAuthOpenIdClient can only access the
   *     non-secret parameters from the user's request, the OIDCRequest class does not contain the
   *     user credentials.
   */
  void putRequest(String identifier, OIDCRequest request) {
    requestCache.put(identifier, request);
  }

  /**
   * Gets the OIDCRequest associated with a given app-identifier
   *
   * @param identifier A string unique to the application's resource
   * @return The associated OIDCRequest if one has been put via {@link #putRequest(String,
   *     com.amazon.cloudauth.openid.OIDCRequest)}. Otherwise, an empty {@link Optional}
   */
  Optional<OIDCRequest> getRequest(String identifier) {
    final OIDCRequest request = requestCache.get(identifier);
    if (request == null) {
      return Optional.empty();
    }

    return Optional.of(request);
  }

  /**
   * Puts an Open ID Connect response in the cache
   *
   * @param request The OIDCRequest to associate with the OIDCResponse.
   * @param response The OIDCResponse to cache.
   */
  void putResponse(OIDCRequest request, OIDCResponse response) {
    responseCache.put(request, response);
  }

  /**
   * Gets the OIDCResponse associated with a given OIDCRequest
   *
   * @param request The OIDCRequest
   * @return The associated OIDCResponse if found. This response's Identity token is guaranteed to
   *     not be expired. Otherwise, an empty {@link Optional}
   */
  Optional<OIDCResponse> getResponse(OIDCRequest request) {
    OIDCResponse response = responseCache.get(request);
    if (response == null) {
      return Optional.empty();
    }

    Optional<Instant> idtExpiry = response.getIdentityTokenExpiresIn();
    // A response without an ID token expiry is returned indefinitely. An expiry equal to now still
    // counts as valid because isAfter is strict. The two-argument remove drops the entry only if
    // it still maps to this response, so a newer response stored concurrently is kept.
    if (idtExpiry.isPresent() && clock.instant().isAfter(idtExpiry.get())) {
      // ID token has expired. Remove it from the cache and return an empty optional
      responseCache.remove(request, response);
      return Optional.empty();
    }

    return Optional.of(response);
  }
}
