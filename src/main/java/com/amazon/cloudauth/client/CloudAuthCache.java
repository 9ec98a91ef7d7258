/*
 * Caches auth grants, access tokens and access token requests in process, keyed by credentials,
 * issuer, host and, for tokens, realm and scope. Static methods forward to one shared instance,
 * whose package-private methods can also run on a separate instance built with an injected
 * scheduler, client factory and clock. Storing a new auth grant or token key schedules a refresh
 * at 90% of its lifetime. Each refresh fetches a fresh value only if the current entry was read at
 * least once, then reschedules itself. A cycle ends when an entry goes unread, vanishes or its
 * refresh throws.
 */
package com.amazon.cloudauth.client;

import com.amazon.cloudauth.logging.ExtendedLogger;
import com.amazon.cloudauth.logging.LogSanitizer;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Internal caching utility to manage cache operations and scheduled token refreshes.
 */
class CloudAuthCache {

    private static final ExtendedLogger log = ExtendedLogger.create(CloudAuthCache.class);

    /**
     * Singleton instance of the cache.
     */
    private static final CloudAuthCache INSTANCE = new CloudAuthCache();

    /**
     * Scheduler used for refreshing cached values.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "cloud-auth-cache-refresh-daemon");
                t.setDaemon(true);
                return t;
            });

    private final ConcurrentMap<AuthGrantCacheKey, ValueWrapper<AccessTokenResponse>> authGrantCache;
    private final ConcurrentMap<AccessTokenCacheKey, ValueWrapper<AccessTokenResponse>> accessTokenCache;
    private final ConcurrentHashMap<ResourceIdentifier, ValueWrapper<AccessTokenRequest>> accessTokenRequestCache;

    private final BiConsumer<Runnable, Duration> scheduler;

    private final BiFunction<URI, CloudAuthCredentials, CloudAuthClient> clientFactory;

    private final Clock clock;

    /**
     * The default instance uses the real scheduler, client constructor and UTC system clock. The
     * method reference reads SCHEDULER only when called, so building INSTANCE before SCHEDULER is
     * set is harmless.
     */
    private CloudAuthCache() {
        this(CloudAuthCache::schedule, CloudAuthClient::new, Clock.systemUTC());
    }

    /**
     * Package-private so another instance can use a fake scheduler, client factory or clock, for
     * example to run refreshes at once or move time forward.
     */
    CloudAuthCache(BiConsumer<Runnable, Duration> scheduler,
                   BiFunction<URI, CloudAuthCredentials, CloudAuthClient> clientFactory,
                   Clock clock) {
        this.authGrantCache = new ConcurrentHashMap<>();
        this.accessTokenCache = new ConcurrentHashMap<>();
        this.accessTokenRequestCache = new ConcurrentHashMap<>();
        this.scheduler = scheduler;
        this.clientFactory = clientFactory;
        this.clock = clock;
    }

    @Deprecated
    static void reset() {
        INSTANCE.authGrantCache.clear();
        INSTANCE.accessTokenCache.clear();
        INSTANCE.accessTokenRequestCache.clear();
    }

    static void putAuthGrant(CloudAuthCredentials credentials, URI issuer, String host, AccessTokenResponse assertion) {
        INSTANCE.putAuthGrant0(credentials, issuer, host, assertion);
    }

    static Optional<AccessTokenResponse> getAuthGrant(CloudAuthCredentials credentials, URI issuer, String host) {
        return INSTANCE.getAuthGrant0(credentials, issuer, host);
    }

    static void putAccessToken(CloudAuthCredentials credentials, URI issuer, String host, String realm,
                               AccessTokenResponse token) {
        INSTANCE.putAccessToken0(credentials, issuer, host, realm, token);
    }

    static Optional<AccessTokenResponse> getAccessToken(CloudAuthCredentials credentials, URI issuer,
                                                        String host, String realm, Set<String> scopes) {
        return INSTANCE.getAccessToken0(credentials, issuer, host, realm, scopes);
    }

    static void putAccessTokenRequest(ResourceIdentifier resource, AccessTokenRequest request) {
        INSTANCE.putAccessTokenRequest0(resource, request);
    }

    static Optional<AccessTokenRequest> getAccessTokenRequest(ResourceIdentifier resource) {
        return INSTANCE.getAccessTokenRequest0(resource);
    }

    /**
     * Converts the delay to milliseconds, so any sub-millisecond part is dropped.
     */
    private static void schedule(Runnable command, Duration delay) {
        SCHEDULER.schedule(command, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * For example, a TTL of 3600 seconds gives a refresh after 3240 seconds, before the entry
     * expires. Division truncates, so 1 nanosecond becomes zero.
     */
    private static Duration getRefreshDelay(Duration ttl) {
        // set refresh delay to 90% of TTL
        return ttl.multipliedBy(9).dividedBy(10);
    }

    /**
     * A refresh is scheduled only when the key had no entry. Replacing an existing entry relies on
     * the refresh chain that is already running for that key. After an expired entry has been
     * removed, the next put starts a new chain.
     */
    void putAuthGrant0(CloudAuthCredentials credentials, URI issuer, String host, AccessTokenResponse assertion) {
        AuthGrantCacheKey key = new AuthGrantCacheKey(credentials, issuer, host);

        ValueWrapper<AccessTokenResponse> oldCachedValue =
                this.authGrantCache.put(key, new ValueWrapper<>(assertion, assertion.getExpiresIn()));
        if (oldCachedValue == null) {
            scheduleAuthGrantRefresh(key, assertion);
        }
    }

    Optional<AccessTokenResponse> getAuthGrant0(CloudAuthCredentials credentials, URI issuer, String host) {
        AuthGrantCacheKey key = new AuthGrantCacheKey(credentials, issuer, host);
        ValueWrapper<AccessTokenResponse> wrappedValue = this.authGrantCache.get(key);

        // Conditional remove deletes only the expired wrapper just read, so a newer value stored
        // concurrently survives. When the wrapper is null, ConcurrentHashMap's remove with a null
        // value changes nothing.
        if (wrappedValue == null || wrappedValue.isExpired()) {
            this.authGrantCache.remove(key, wrappedValue);
            return Optional.empty();
        }

        // The hit count tells the next refresh task that the grant is still in use.
        wrappedValue.recordHit();
        return Optional.of(wrappedValue.getValue());
    }

    void putAccessToken0(CloudAuthCredentials creds, URI issuer, String host, String realm,
                         AccessTokenResponse token) {
        // A refresh is scheduled for the token's own scope set if any of its scope keys was new.
        // An empty scope set stores nothing and schedules nothing.
        boolean refreshRequired = putAccessTokenForAllScopes(creds, issuer, host, realm, token);

        if (refreshRequired) {
            scheduler.accept(
                    refreshAccessToken(creds, issuer, host, realm, token.getScopes()),
                    getRefreshDelay(token.getExpiresIn()));
        }
    }

    private boolean putAccessTokenForAllScopes(CloudAuthCredentials credentials, URI issuer, String host,
                                               String realm, AccessTokenResponse token) {

        Set<String> scopes = token.getScopes();
        // One wrapper is shared by every scope key of this token. A hit through any scope
        // therefore counts for all of them, and they expire together.
        ValueWrapper<AccessTokenResponse> value = new ValueWrapper<>(token, token.getExpiresIn());

        boolean refreshRequired = false;

        for (String scope : scopes) {
            AccessTokenCacheKey key = new AccessTokenCacheKey(credentials, issuer, host, realm, scope);
            ValueWrapper<AccessTokenResponse> oldValue = this.accessTokenCache.put(key, value);

            if (oldValue == null) {
                refreshRequired = true;
            }
        }

        return refreshRequired;
    }

    /**
     * For example, a token with scopes {read, write} is stored under read and write. A request for
     * {write} finds it under write. A request for {read, admin} skips it because admin is missing,
     * then finds no admin key and returns empty. An empty request returns empty.
     */
    Optional<AccessTokenResponse> getAccessToken0(CloudAuthCredentials credentials, URI issuer, String host,
                                                  String realm, Set<String> scopes) {
        // Returns the first unexpired token cached under a requested scope that covers them all.
        for (String scope : scopes) {
            AccessTokenCacheKey key = new AccessTokenCacheKey(credentials, issuer, host, realm, scope);
            ValueWrapper<AccessTokenResponse> wrappedValue = this.accessTokenCache.get(key);

            if (wrappedValue == null) {
                continue;
            }

            if (wrappedValue.isExpired()) {
                // Removal is conditional on the same wrapper so that a value replaced concurrently
                // is kept. The loop then keeps looking under the remaining scopes.
                this.accessTokenCache.remove(key, wrappedValue);
                continue;
            }

            if (!wrappedValue.getValue().getScopes().containsAll(scopes)) {
                continue;
            }

            wrappedValue.recordHit();
            return Optional.of(wrappedValue.getValue());
        }

        return Optional.empty();
    }

    void putAccessTokenRequest0(ResourceIdentifier resource, AccessTokenRequest request) {
        // The zero TTL is never checked, since the lookup below returns the stored request
        // whatever its age.
        ValueWrapper<AccessTokenRequest> value = new ValueWrapper<>(request, Duration.ZERO);
        this.accessTokenRequestCache.put(resource, value);
    }

    Optional<AccessTokenRequest> getAccessTokenRequest0(ResourceIdentifier resource) {
        ValueWrapper<AccessTokenRequest> value = this.accessTokenRequestCache.get(resource);

        if (value == null) { // Did not find request in cache
            return Optional.empty();
        }

        value.recordHit();
        return Optional.of(value.getValue());
    }

    /**
     * The task checks hits on the wrapper currently in the map. A successful refresh puts a new
     * wrapper with a zero count, so every refresh period needs its own read for the cycle to go
     * on.
     */
    private Runnable refreshAuthGrant(AuthGrantCacheKey key) {
        return () -> {
            ValueWrapper<AccessTokenResponse> cacheValue = this.authGrantCache.get(key);

            if (cacheValue == null || cacheValue.getHitCount() == 0) {
                log.info("Client identity assertion has no cache hits for {}. Dropping refresh task", key);
                return;
            }

            if (cacheValue.getValue() != null) {
                log.security("Refreshing cached auth grant: {}", LogSanitizer.getTokenIdentifier(
                        cacheValue.getValue().getAccessToken()));
            }

            // A new client is built for each refresh from the key's issuer and credentials.
            CloudAuthClient client = clientFactory.apply(key.issuer, key.credentials);
            try {
                // Failures are only logged. No new task is scheduled, so the old grant stays
                // cached until it expires and the next put after its removal starts a new chain.
                AccessTokenResponse response = client.getAuthorizationGrantUncached(key.issuer, key.host);
                this.authGrantCache.put(key, new ValueWrapper<>(response, response.getExpiresIn()));
                scheduleAuthGrantRefresh(key, response);

                log.info("Successfully refreshed client identity assertion: {}", key);
            } catch (Exception ex) {
                log.warn("Cache refresh failed for: {}", key, ex);
            }
        };
    }

    private void scheduleAuthGrantRefresh(AuthGrantCacheKey key, AccessTokenResponse response) {
        scheduler.accept(refreshAuthGrant(key), getRefreshDelay(response.getExpiresIn()));
    }

    /**
     * The scopes captured here are the ones the token was first stored with. Each refresh requests
     * and reschedules with that same set, even if the server returns a different set.
     */
    private Runnable refreshAccessToken(CloudAuthCredentials credentials, URI issuer, String host, String realm, Set<String> scopes) {
        return () -> {
            try {
                boolean hasCacheHits = false;

                // The scope keys share one wrapper, so the first entry found with hits ends the
                // scan. Entries found before that have no hits and are logged as expiring.
                for (String scope : scopes) {
                    AccessTokenCacheKey key = new AccessTokenCacheKey(credentials, issuer, host, realm, scope);
                    ValueWrapper<AccessTokenResponse> cacheValue = this.accessTokenCache.get(key);

                    if (cacheValue == null) {
                        continue;
                    }

                    if (cacheValue.getHitCount() > 0) {
                        hasCacheHits = true;
                        break;
                    }

                    if (cacheValue.getValue() != null) {
                        log.security("Expiring cached access token: {}", LogSanitizer.getTokenIdentifier(
                                cacheValue.getValue().getAccessToken()));
                    }
                }

                String scopeString = scopes.stream().collect(Collectors.joining(" "));

                // When no scope key has hits, or none exists any more, nothing is fetched and the
                // cycle ends. Unread tokens then just expire in the map.
                if (!hasCacheHits) {
                    log.info("Access token for host `{}` and realm `{}` has no cache hits across scope(s) `{}`; " +
                            "dropping refresh task", host, realm, scopeString);
                    return;
                }

                CloudAuthClient cloudAuth = clientFactory.apply(issuer, credentials);
                // The refresh always uses the client credentials grant with the original host,
                // issuer, realm and scopes, whatever grant produced the first token.
                AccessTokenRequest request = AccessTokenRequest.builder()
                        .grantType(GrantTypes.CLIENT_CREDENTIALS)
                        .host(host)
                        .issuer(issuer)
                        .realm(realm)
                        .scope(scopes)
                        .build();
                AccessTokenResponse response = cloudAuth.getAccessTokenUncached(request);

                // The new token is stored under the scopes in the response. Its boolean result is
                // ignored because the next task is scheduled directly below.
                putAccessTokenForAllScopes(credentials, issuer, host, realm, response);
                scheduler.accept(refreshAccessToken(credentials, issuer, host, realm, scopes),
                        getRefreshDelay(response.getExpiresIn()));

                log.info("Successfully refreshed access token for host `{}`, realm `{}`, scope(s) `{}`",
                        host, realm, scopeString);
            } catch (Exception ex) {
                // A failure here also ends the cycle, since rescheduling happens only after a
                // successful fetch.
                log.warn("Cache refresh failed", ex);
            }
        };
    }

    /**
     * Equality and hashing use all three fields, so grants for the same credentials and issuer on
     * different hosts are cached apart.
     */
    private static final class AuthGrantCacheKey {
        private final CloudAuthCredentials credentials;
        private final URI issuer;
        private final String host;

        AuthGrantCacheKey(CloudAuthCredentials credentials, URI issuer, String host) {
            this.credentials = credentials;
            this.issuer = issuer;
            this.host = host;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AuthGrantCacheKey that = (AuthGrantCacheKey) o;
            return Objects.equals(credentials, that.credentials)
                    && Objects.equals(issuer, that.issuer)
                    && Objects.equals(host, that.host);
        }

        @Override
        public int hashCode() {
            return Objects.hash(credentials, issuer, host);
        }

        @Override
        public String toString() {
            return "AuthGrantCacheKey{" +
                    "credentials=" + credentials +
                    ", issuer=" + issuer +
                    ", host=" + host +
                    '}';
        }
    }

    /**
     * One key exists per single scope, which lets a token with several scopes be found through any
     * of them.
     */
    private static final class AccessTokenCacheKey {
        private final CloudAuthCredentials credentials;
        private final URI issuer;
        private final String host;
        private final String realm;
        private final String scope;

        private AccessTokenCacheKey(CloudAuthCredentials credentials, URI issuer,
                                    String host, String realm, String scope) {
            this.credentials = credentials;
            this.issuer = issuer;
            this.host = host;
            this.realm = realm;
            this.scope = scope;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AccessTokenCacheKey that = (AccessTokenCacheKey) o;
            return Objects.equals(credentials, that.credentials)
                    && Objects.equals(issuer, that.issuer)
                    && Objects.equals(host, that.host)
                    && Objects.equals(realm, that.realm)
                    && Objects.equals(scope, that.scope);
        }

        @Override
        public int hashCode() {
            return Objects.hash(credentials, issuer, host, realm, scope);
        }
    }

    /**
     * Non-static so that expiry and creation times use the enclosing instance's clock, which may
     * be injected.
     */
    private final class ValueWrapper<V> {

        private final V value;
        private final Instant expirationTime;

        private final AtomicInteger hits = new AtomicInteger(0);

        private ValueWrapper(V value, Duration ttl) {
            this.value = value;
            // The expiry instant is fixed at construction. Replacing a value means creating a new
            // wrapper, which also resets its hit count.
            this.expirationTime = clock.instant().plus(ttl);
        }

        private boolean isExpired() {
            // Strictly after, so at the exact expiry instant the value is still returned.
            return clock.instant().isAfter(this.expirationTime);
        }

        private V getValue() {
            return value;
        }

        private void recordHit() {
            // Atomic because readers and the refresh thread update and read the count
            // concurrently.
            hits.incrementAndGet();
        }

        private int getHitCount() {
            return hits.get();
        }
    }
}
