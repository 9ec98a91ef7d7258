package com.amazon.cloudauth.client;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.json.JsonObject;

/**
 * A utility class used for retrieving and caching authorization server details.
 *
 */
public final class ServerRegistry {
    /**
     * JVM-wide state holding discovery metadata and IAM redirect targets per issuer. Every client
     * in the process shares it.
     */
    private static final ConcurrentMap<URI, DiscoveryMetadata> CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<URI, URL> IAM_REDIRECTS = new ConcurrentHashMap<>();

    private ServerRegistry() {

    }

    /**
     * Retrieves the authorization endpoint URL for a particular authorization server
     *
     * @param authServer endpoint for the authorization server
     * @param authType the auth type used for the request. This ensures auth type specific redirects are accurate
     * @return optional authorization endpoint
     * @throws CloudAuthClientException
     *             If a 4xx HTTP error occurred and processed the error response
     *             (if any). The HTTP status code can be retrieved from the
     *             exception.
     * @throws CloudAuthServerException
     *             If a 5xx HTTP error occurred. The HTTP status code can be
     *             retrieved from the exception.
     */
    public static Optional<URL> getAuthorizationEndpoint(URI authServer, CloudAuthCredentials.AuthType authType) throws CloudAuthClientException, CloudAuthServerException {
        // An IAM redirect replaces the endpoint only when discovery metadata has an authorization
        // endpoint; an empty Optional stays empty. Other auth types ignore redirects.
        return getOrLookup(authServer).getAuthorizationEndpoint().map(endpoint -> {
            if (authType == CloudAuthCredentials.AuthType.IAM) {
                return IAM_REDIRECTS.getOrDefault(authServer, endpoint);
            }

            return endpoint;
        });
    }

    /**
     * Retrieves the token endpoint URL for a particular authorization server
     *
     * @param authServer endpoint for the authorization server
     * @return optional token endpoint
     * @throws CloudAuthClientException
     *             If a 4xx HTTP error occurred and processed the error response
     *             (if any). The HTTP status code can be retrieved from the
     *             exception.
     * @throws CloudAuthServerException
     *             If a 5xx HTTP error occurred. The HTTP status code can be
     *             retrieved from the exception.
     */
    public static Optional<URL> getAccessTokenEndpoint(URI authServer)
            throws CloudAuthClientException, CloudAuthServerException {

        return getOrLookup(authServer).getTokenEndpoint();
    }

    /**
     * Retrieves the introspection endpoint for a particular authorization server
     *
     * @param authServer endpoint for the authorization server
     * @return optional introspection endpoint
     * @throws CloudAuthClientException
     *             If a 4xx HTTP error occurred and processed the error response
     *             (if any). The HTTP status code can be retrieved from the
     *             exception.
     * @throws CloudAuthServerException
     *             If a 5xx HTTP error occurred. The HTTP status code can be
     *             retrieved from the exception.
     */
    public static Optional<URL> getIntrospectionEndpoint(URI authServer)
            throws CloudAuthClientException, CloudAuthServerException {

        return getOrLookup(authServer).getIntrospectionEndpoint();
    }

    /**
     * Retrieves the bootstrap endpoint for a particular authorization server
     *
     * @param authServer endpoint for the authorization server
     * @return optional bootstrap endpoint
     * @throws CloudAuthClientException
     *             If a 4xx HTTP error occurred and processed the error response
     *             (if any). The HTTP status code can be retrieved from the
     *             exception.
     * @throws CloudAuthServerException
     *             If a 5xx HTTP error occurred. The HTTP status code can be
     *             retrieved from the exception.
     */
    public static Optional<URL> getBootstrapEndpoint(URI authServer)
            throws CloudAuthClientException, CloudAuthServerException {

        return getOrLookup(authServer).getBootstrapEndpoint();
    }

    /**
     * Retrieves the jagrInfo endpoint for a particular authorization server
     *
     * @param authServer endpoint for the authorization server
     * @return optional jagrInfo endpoint
     * @throws CloudAuthClientException
     *             If a 4xx HTTP error occurred and processed the error response
     *             (if any). The HTTP status code can be retrieved from the
     *             exception.
     * @throws CloudAuthServerException
     *             If a 5xx HTTP error occurred. The HTTP status code can be
     *             retrieved from the exception.
     */
    public static Optional<URL> getJagrInfoEndpoint(URI authServer)
            throws CloudAuthClientException, CloudAuthServerException {

        return getOrLookup(authServer).getJagrInfoEndpoint();
    }

    /**
     * Retrieves the JSON web keys endpoint for a particular authorization server
     *
     * @param authServer endpoint for the authorization server
     * @return optional JSON web keys endpoint
     * @throws CloudAuthClientException
     *             If a 4xx HTTP error occurred and processed the error response
     *             (if any). The HTTP status code can be retrieved from the
     *             exception.
     * @throws CloudAuthServerException
     *             If a 5xx HTTP error occurred. The HTTP status code can be
     *             retrieved from the exception.
     */
    public static Optional<URL> getJsonWebKeysEndpoint(URI authServer)
            throws CloudAuthClientException, CloudAuthServerException {

        return getOrLookup(authServer).getJsonWebKeysEndpoint();
    }
    /**
     * Given an authorization server, this call ensures that the endpoints are available and
     * stored in the cache, so that subsequent calls to retrieve endpoints need no lookup.
     *
     * @param authServer endpoint for the authorization server
     * @throws CloudAuthClientException
     *             If a 4xx HTTP error occurred and processed the error response
     *             (if any). The HTTP status code can be retrieved from the
     *             exception.
     * @throws CloudAuthServerException
     *             If a 5xx HTTP error occurred. The HTTP status code can be
     *             retrieved from the exception.
     */
    public static void prefetchFor(URI authServer) throws CloudAuthClientException, CloudAuthServerException {
        // Any lookup exception propagates, so calling this early surfaces discovery failures
        // before the first request.
        getOrLookup(authServer);
    }


    /**
     * Caches the redirect endpoint for a requesting authserver.
     *
     * This will override the current redirect for the given
     * authorization server.
     *
     * @param authServer is the requesting auth server
     * @param redirect is the auth endpoint it should be redirected to
     */
    public static void cacheAwsRedirect(URI authServer, URL redirect) {
        IAM_REDIRECTS.put(authServer, redirect);
    }

    /**
     * Removes the endpoint for a given authorization server, pushing it out of
     * the registry and therefore forcing a completely new request to fetch it
     * from the authorization service.
     *
     * @param authServer being forgotten
     */
    public static void forget(URI authServer) {
        // Clears both caches. Removing an unknown issuer does nothing.
        CACHE.remove(authServer);
        IAM_REDIRECTS.remove(authServer);
    }

    /**
     * Introduces a metadata for a URI. This is not required but avoids the discovery
     * request for that authorization server. This will replace any
     * previously configured values for the same authorization server.
     * This will not perform any checks to make sure the metadata is valid. It is entirely the hosts
     * responsibility to validate the configuration.
     * This call only supports static environments, and if any of these configurations change
     * this method must be invoked with the new parameters.
     *
     * @param authServer is the introspection server that should return this metadata
     * @param metadata is the metadata to return whenever looking for authServer
     */
    public static void installStaticConfig(URI authServer, DiscoveryMetadata metadata) {
        // Replaces only the metadata. A cached IAM redirect for the issuer stays until forget is
        // called.
        CACHE.put(authServer, metadata);
    }

    private static DiscoveryMetadata getOrLookup(URI issuer) throws CloudAuthClientException, CloudAuthServerException
    {
        // Check-then-fetch with no lock. Concurrent misses for one issuer may each fetch, and the
        // last put wins.
        DiscoveryMetadata metadata = CACHE.get(issuer);
        if (metadata != null) {
            return metadata;
        }

        try {
            var url = issuer.resolve("/.well-known/openid-configuration").toURL();

            CloudAuthRequest metadataTarget = CloudAuthRequest.from(url)
                    .method(Method.GET)
                    .filter(new BadResponseFilter())
                    .build();
            CloudAuthResponse response = metadataTarget.invoke();
            JsonObject newMetadataJson = response.getJson();
            metadata = DiscoveryMetadata.fromJson(newMetadataJson);

            // Only a successful parse is cached. A failed lookup is attempted again on the next
            // call.
            CACHE.put(issuer, metadata);

            return metadata;
        } catch (IOException e) {
            // IOException, including MalformedURLException, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
