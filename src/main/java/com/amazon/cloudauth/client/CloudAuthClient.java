package com.amazon.cloudauth.client;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.token.ResponseType;
import com.amazon.cloudauth.token.ScopeManager;

import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client bound to one default issuer and one set of credentials. Instances from getInstance are
 * shared by every caller that passes an equal issuer and equal credentials.
 */
public class CloudAuthClient implements Introspector, TokenRetriever {
    private static final Logger log = LogManager.getLogger(CloudAuthClient.class);
    /**
     * Keyed by InstanceKey equality, so sharing follows each credentials class's equals. Two
     * ClientCertificate objects holding the same KeyManager instances map to one client. Entries
     * are only added here, never removed.
     */
    private static final Map<InstanceKey, CloudAuthClient> INSTANCE_MAP = new ConcurrentHashMap<>();

    private final URI defaultIssuer;
    private final CloudAuthCredentials credentials;

    /**
     * Creates a CloudAuthClient bound to a particular Auth Server.
     *
     * @param defaultIssuer The URL of the auth server
     * @param credentials   Credentials used to authenticate the client with the auth server
     * @deprecated Use {@link #getInstance(URI, CloudAuthCredentials)} instead.
     */
    @Deprecated
    public CloudAuthClient(URI defaultIssuer, CloudAuthCredentials credentials) {
        this.defaultIssuer = Objects.requireNonNull(defaultIssuer, "defaultIssuer");
        this.credentials = Objects.requireNonNull(credentials, "credentials");
    }

    /**
     * Creates a {@link CloudAuthClient} instance bound to a particular Auth Server.
     *
     * @param defaultIssuer The URL of the auth server
     * @param credentials   Credentials used to authenticate the client with the auth server
     */
    public static CloudAuthClient getInstance(URI defaultIssuer, CloudAuthCredentials credentials) {
        // A null issuer or null credentials fails in the InstanceKey constructor with a
        // NullPointerException before the lookup. computeIfAbsent builds at most one client per
        // equal key, even when several threads call at once.
        return INSTANCE_MAP.computeIfAbsent(new InstanceKey(defaultIssuer, credentials), k ->
                new CloudAuthClient(k.issuer, k.credentials)
        );
    }

    public CloudAuthCredentials getCredentials() {
        return credentials;
    }

    /**
     * Introspect a given token
     *
     * @param token The token to be introspected
     * @return a {@link OAuthPrincipal} object containing the attributes of the token
     * @throws NullPointerException          If token is null
     * @throws UnsupportedOperationException If there is no known introspection endpoint
     */
    @Override
    public OAuthPrincipal introspect(String token) {
        // Checked before the endpoint lookup, so a null token gives a NullPointerException even
        // when the issuer has no introspection endpoint.
        Objects.requireNonNull(token, "token");
        URL introspectionEndpoint =
                ServerRegistry.getIntrospectionEndpoint(defaultIssuer)
                        .orElseThrow(() -> new UnsupportedOperationException(
                                "No introspection_endpoint was provided by issuer: " + defaultIssuer));

        JsonObject response = invokeIntrospect(token, introspectionEndpoint);
        log.info("Response authServer.introspect: {}", response);
        // The principal name is always "caller", whatever the response contains.
        return new OAuthPrincipal("caller", response);
    }

    JsonObject invokeIntrospect(String token, URL introspectionEndpoint) {
        // A 401 from this endpoint is handed to a TokenFetcher, which answers it with an access
        // token.
        CloudAuthRequest cloudAuthRequest = CloudAuthRequest.from(introspectionEndpoint)
                .param(TokenParams.TOKEN, token)
                .filter(new BadResponseFilter())
                .filter(new Http401Filter(credentials, new TokenFetcher()))
                .method(Method.POST)
                .build();
        CloudAuthResponse cloudAuthResponse = cloudAuthRequest.invoke();
        return cloudAuthResponse.getJson();
    }

    public BootstrapResponse bootstrap() {
        URL bootstrapEndpoint =
                ServerRegistry.getBootstrapEndpoint(defaultIssuer)
                        .orElseThrow(() -> new UnsupportedOperationException(
                                "No bootstrap_endpoint was provided by issuer: " + defaultIssuer));

        log.info("Calling Authserver.bootstrap(): {}", bootstrapEndpoint);
        JsonObject json = invokeBootstrap(bootstrapEndpoint);
        BootstrapResponse response = BootstrapResponse.fromJson(json);
        // An empty audience list is only logged. The response is still returned, and later checks
        // against it will fail.
        if (response.getAudiences().isEmpty()) {
            log.warn(
                    "Bootstrap response has no audiences listed. Any authorization "
                            + "checks against this list will fail. See "
                            + "https://wiki.example/bin/view/Dev.CDO/UnifiedAuth/CloudAuth/Errors/NoAudiencesListed/");
        }

        return response;
    }

    JsonObject invokeBootstrap(URL bootstrapEndpoint) {
        CloudAuthRequest cloudAuthRequest = CloudAuthRequest.from(bootstrapEndpoint)
                .method(Method.GET)
                .filter(new BadResponseFilter())
                .filter(new Http401Filter(credentials, new TokenFetcher()))
                .build();

        CloudAuthResponse cloudAuthResponse = cloudAuthRequest.invoke();

        return cloudAuthResponse.getJson();
    }

    public JagrInfo getJagrInfo(String jti) {
        URL jagrInfoEndpoint =
                ServerRegistry.getJagrInfoEndpoint(defaultIssuer)
                        .orElseThrow(() -> new UnsupportedOperationException(
                                "No jagrinfo_endpoint was provided by issuer: " + defaultIssuer));

        log.info("Calling Authserver.jagr-info(): {}", jagrInfoEndpoint);
        JsonObject response = invokeJagrInfo(jti, jagrInfoEndpoint);
        log.info("Response authServer.jagr-info: {}", response);
        return JagrInfo.fromJson(response);
    }

    JsonObject invokeJagrInfo(String jti, URL jagrInfoEndpoint) {
        CloudAuthRequest request = CloudAuthRequest.from(jagrInfoEndpoint)
                .param("jti", jti)
                .filter(new BadResponseFilter())
                .filter(new Http401Filter(credentials, new TokenFetcher()))
                .method(Method.POST)
                .build();

        CloudAuthResponse response = request.invoke();

        return response.getJson();
    }

    /**
     * Retrieves an access token for the given resource, if an access token request for it is cached.
     *
     * @param resource A ResourceIdentifier object solely describing the resource being accessed
     * @return an Optional of AccessTokenResponse; empty if no access token request is cached for the resource
     * @throws CloudAuthClientException if the Authorization Server's response is unsuccessful
     */
    @Override
    public Optional<AccessTokenResponse> getAccessToken(ResourceIdentifier resource)
            throws CloudAuthClientException, CloudAuthServerException {
        // Reads caches only. This returns empty until the challenge overload has stored a request
        // for this resource.
        Optional<AccessTokenRequest> request = CloudAuthCache.getAccessTokenRequest(resource);
        return request.map(this::getAccessToken);
    }

    /**
     * Sends a request to the Authorization Sever's token endpoint for an access token. Returns the
     * cached response, if present, unless the challenge matches the cached request, in which case a
     * new token is fetched and cached.
     *
     * @param resource  A ResourceIdentifier object solely describing the resource being accessed
     * @param challenge A {@link BearerChallenge} from a response to a https request indicating the request needs authn
     * @return The body of the token endpoint response
     * @throws CloudAuthClientException if the Authorization Server's response is unsuccessful
     */
    @Override
    public AccessTokenResponse getAccessToken(ResourceIdentifier resource, BearerChallenge challenge)
            throws CloudAuthClientException, CloudAuthServerException {
        // Uses the client-credentials grant, with the host taken from the resource rather than
        // from the challenge.
        AccessTokenRequest requestFromChallenge
                = AccessTokenRequest.fromChallenge(challenge, resource.getHostname(), GrantTypes.CLIENT_CREDENTIALS);

        Optional<AccessTokenRequest> cachedRequest = CloudAuthCache.getAccessTokenRequest(resource);

        if (cachedRequest.isPresent() && requestFromChallenge.equals(cachedRequest.get())) {
            // The new challenge will produce the same access token request as before,
            // so we need to invalidate the old cached token before re-querying
            log.warn("Current challenge matches cached challenge. "
                    + "Invalidating cached token and fetching a new one from the auth server");
            // Skips the token cache lookup and overwrites the cached token. The request cache is
            // left alone because it already holds an equal request.
            AccessTokenResponse response = getAccessTokenUncached(requestFromChallenge);
            CloudAuthCache.putAccessToken(
                    credentials,
                    requestFromChallenge.issuer(),
                    requestFromChallenge.host(),
                    requestFromChallenge.realm(),
                    response);
            return response;
        }

        // Stored before fetching, so getAccessToken(resource) can replay this request later. The
        // fetch below still returns a cached token for this request if there is one.
        CloudAuthCache.putAccessTokenRequest(resource, requestFromChallenge);
        return getAccessToken(requestFromChallenge);
    }

    /**
     * Issues an access token request to the Authorization Server's token endpoint. If a previously
     * issued access token response is cached, returns it.
     *
     * @throws CloudAuthClientException if the Authorization Server's response is unsuccessful
     */
    AccessTokenResponse getAccessToken(AccessTokenRequest request)
            throws CloudAuthClientException, CloudAuthServerException {
        // A 401 from the token endpoint is answered by a TokenFetcher.
        return getAccessToken(request, new TokenFetcher());
    }

    /**
     * Issues an access token request to the Authorization Server's token
     * endpoint. The response is not cached.
     */
    AccessTokenResponse getAccessTokenUncached(AccessTokenRequest request)
            throws CloudAuthClientException, CloudAuthServerException {
        return getAccessTokenUncached(request, new TokenFetcher());
    }

    /**
     * Retrieves an authorization grant - retrieving a new one from the auth server if the cache is missing a valid
     * entry.
     *
     * @param issuer The URI of the Cloud Auth authorization server
     * @param host   The host we want to make a request to
     * @return An AccessTokenResponse containing an authorization grant
     * @throws NullPointerException if host is null
     */
    AccessTokenResponse getAuthorizationGrant(URI issuer, String host) {
        // Only host is checked. A null issuer is passed through to the cache and the registry.
        Objects.requireNonNull(host, "host");
        Optional<AccessTokenResponse> cachedAuthGrant = CloudAuthCache.getAuthGrant(credentials, issuer, host);

        if (cachedAuthGrant.isPresent()) {
            return cachedAuthGrant.get();
        }

        // On a cache miss, the grant is fetched and then stored under credentials, issuer and
        // host.
        AccessTokenResponse response = getAuthorizationGrantUncached(issuer, host);

        CloudAuthCache.putAuthGrant(credentials, issuer, host, response);

        return response;
    }

    /**
     * Retrieves an authorization grant from the auth server.
     *
     * @param issuer The URI of the Cloud Auth authorization server
     * @param host   The host we want to get a grant for
     * @return An AccessTokenResponse containing an authorization grant
     */
    AccessTokenResponse getAuthorizationGrantUncached(URI issuer, String host) {
        CloudAuthCredentials.AuthType authType = credentials.getAuthType();
        URL authorizationEndpoint =
                ServerRegistry.getAuthorizationEndpoint(issuer, authType)
                        .orElseThrow(() -> new UnsupportedOperationException(
                                "No authorization_endpoint was provided by issuer: " + issuer));

        log.info("Calling AuthServer.getAuthorizationGrant: {}", authorizationEndpoint);

        CloudAuthRequest.Builder builder = CloudAuthRequest.from(authorizationEndpoint)
                .method(Method.GET)
                .param("response_type", ResponseType.ASSERTION.getType())
                .param("host", host)
                .filter(new BadResponseFilter());

        // NONE adds nothing, APOLLO authenticates with a client certificate in the TLS context,
        // and IAM signs the request with SigV4. Unlike the other calls, no Http401Filter is added
        // here.
        switch (credentials.getAuthType()) {
            case NONE:
                break;
            case APOLLO:
                // The cast assumes only ClientCertificate reports APOLLO. Any other class
                // reporting it fails with a ClassCastException.
                SSLContext sslContext = getSslContext((CloudAuthCredentials.ClientCertificate) credentials);
                builder.sslContext(sslContext);
                break;
            case IAM:
                // This local shadows the field, so the cast reads this.credentials explicitly. It
                // assumes only AwsCredentials reports IAM.
                CloudAuthCredentials.AwsCredentials credentials = (CloudAuthCredentials.AwsCredentials) this.credentials;
                builder.filter(new SigV4Filter(credentials.getCredentialsProvider(), credentials.getSigningRegion()))
                        .filter(new RedirectFilter(issuer));
                break;
            default:
                throw new RuntimeException("Unknown AuthType for credentials");
        }

        CloudAuthRequest authRequest = builder.build();
        CloudAuthResponse authResponse = authRequest.invoke();

        // Parsed without requested scopes, unlike token endpoint responses.
        return AccessTokenResponse.fromJson(authResponse.getJson());
    }

    /**
     * Retrieves a set of JSON Web Keys from the auth server.
     *
     * @return A JsonWebKeysResponse containing all the keys that the client has access to
     */
    public JsonWebKeysResponse getJWKS() {
        URL jsonWebKeysEndpoint =
                ServerRegistry.getJsonWebKeysEndpoint(defaultIssuer)
                        .orElseThrow(() -> new UnsupportedOperationException(
                                "No jwks_uri was provided by issuer: " + defaultIssuer));

        log.info("Calling AuthServer.getJsonWebKeys: {}", jsonWebKeysEndpoint);

        CloudAuthRequest request = CloudAuthRequest.from(jsonWebKeysEndpoint)
                .method(Method.GET)
                .filter(new BadResponseFilter())
                .filter(new Http401Filter(credentials, new TokenFetcher()))
                .build();

        CloudAuthResponse response = request.invoke();
        return JsonWebKeysResponse.fromResponse(response.getJson());
    }

    /**
     * Used only by TokenFetcher. A 401 on its token request is answered with an authorization
     * grant through GrantFetcher rather than another TokenFetcher, so handling a challenge cannot
     * start the same challenge path again.
     */
    private AccessTokenResponse getAuthorizationServerAccessToken(AccessTokenRequest request)
            throws CloudAuthClientException, CloudAuthServerException {
        return getAccessToken(request, new GrantFetcher());
    }

    private AccessTokenResponse getAccessToken(AccessTokenRequest request, ChallengeHandler challengeHandler)
            throws CloudAuthClientException, CloudAuthServerException {
        Set<String> requestedScopes = request.scopes();

        // The lookup includes the requested scopes. The store call below passes no scopes, so
        // anything else the entry is matched on comes from the response.
        Optional<AccessTokenResponse> cachedToken
                = CloudAuthCache.getAccessToken(
                        credentials,
                        request.issuer(),
                        request.host(),
                        request.realm(),
                        requestedScopes);

        if (cachedToken.isPresent()) {
            return cachedToken.get();
        }

        AccessTokenResponse response = getAccessTokenUncached(request, challengeHandler);

        CloudAuthCache.putAccessToken(
                credentials,
                request.issuer(),
                request.host(),
                request.realm(),
                response);

        return response;
    }

    private AccessTokenResponse getAccessTokenUncached(AccessTokenRequest request, ChallengeHandler challengeHandler)
            throws CloudAuthClientException, CloudAuthServerException {
        URL tokenEndpoint =
                ServerRegistry.getAccessTokenEndpoint(request.issuer())
                        .orElseThrow(() -> new UnsupportedOperationException(
                                "No token_endpoint was provided by issuer: " + request.issuer()));

        Set<String> requestedScopes = request.scopes();
        log.info("Calling AuthServer.getAccessToken: {}", tokenEndpoint);

        CloudAuthRequest.Builder requestBuilder = startBuildingStandardRequest(request, tokenEndpoint);

        CloudAuthRequest cloudAuthRequest = requestBuilder
                .filter(new BadResponseFilter())
                .filter(new Http401Filter(credentials, challengeHandler))
                .build();

        CloudAuthResponse response = cloudAuthRequest.invoke();

        // Requested scopes are passed along with the JSON when parsing the response.
        return AccessTokenResponse.fromJson(response.getJson(), requestedScopes);
    }

    private CloudAuthRequest.Builder startBuildingStandardRequest(AccessTokenRequest request, URL tokenEndpoint) {
        // grant_type, host and realm are always sent.
        CloudAuthRequest.Builder requestBuilder = CloudAuthRequest.from(tokenEndpoint)
                .param(TokenParams.GRANT_TYPE, request.grantType())
                .param(TokenParams.HOST, request.host())
                .param(TokenParams.REALM, request.realm());

        // The scope parameter is omitted entirely for an empty scope set rather than sent as an
        // empty value.
        if (!request.scopes().isEmpty()) {
            requestBuilder.param(TokenParams.SCOPE, ScopeManager.toString(request.scopes()));
        }

        if (request.assertion().isPresent()) {
            requestBuilder.param(TokenParams.ASSERTION, request.assertion().get());
        }

        log.debug("grant type: {}", request.grantType());

        return requestBuilder;
    }

    /**
     * Creates an SSLContext from the specified ClientCertificate.
     *
     * @param credentials The client certificate to use
     * @throws RuntimeException Thrown if there is an error creating the SSLContext
     */
    private SSLContext getSslContext(CloudAuthCredentials.ClientCertificate credentials) {
        try {
            // Protocol name "TLS". Null trust managers and null SecureRandom make SSLContext.init
            // use the platform defaults.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(credentials.getKeyManagers(), null, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            // Wraps the checked exceptions so callers of getAuthorizationGrantUncached need not
            // declare them.
            throw new RuntimeException("Error while creating an SSLContext: ", ex);
        }
    }

    /**
     * Challenge handler that answers a challenge with an access token, using a cached
     * authorization grant as assertion when one is present.
     */
    private final class TokenFetcher implements ChallengeHandler {
        @Override
        public String getAccessToken(CloudAuthRequest request, BearerChallenge challenge) {
            URI issuer = challenge.getIssuer();
            Set<String> scopes = challenge.getScopes();
            String realm = challenge.getRealm();
            // The host comes from the request URI, not from the challenge. A URI without a host
            // fails here with a NullPointerException.
            String host = Objects.requireNonNull(request.getUri().getHost(), "Request URI must have a non-null hostname");

            log.debug("getAccessToken(issuer={}, scopes={}, realm={}, host={})", issuer, scopes, realm, host);

            // Only the grant cache is read and no grant is fetched here. On a miss the assertion
            // stays null, and a 401 from the token endpoint then makes GrantFetcher fetch a grant.
            Optional<AccessTokenResponse> cachedToken = CloudAuthCache.getAuthGrant(credentials, issuer, host);

            String assertion = null;
            if (cachedToken.isPresent()) {
                log.debug("getAccessToken() using cached assertion");
                assertion = cachedToken.get().getAccessToken();
            }

            // Uses the JWT-bearer grant type, with the cached grant as assertion or null if none
            // was cached.
            AccessTokenRequest tokenRequest =
                    AccessTokenRequest.fromChallenge(challenge, host, GrantTypes.JWT_BEARER, assertion);

            // We need to use a special fetch path, as we want to deal with potential
            // authorization rejections because of an invalid auth grant
            AccessTokenResponse tokenResponse = getAuthorizationServerAccessToken(tokenRequest);
            log.debug("getAccessToken() tokenResponse: {}", tokenResponse);
            return tokenResponse.getAccessToken();
        }

        @Deprecated
        @Override
        public String getAccessToken(CloudAuthRequest request, Challenge challenge) {
            // Converts the deprecated challenge type and uses the same path as the overload above.
            return getAccessToken(request, challenge.asBase());
        }

        @Override
        public boolean returnsBearerToken() {
            return true;
        }
    }

    /**
     * Answers a challenge with an authorization grant instead of an access token, reusing a cached
     * grant per credentials, issuer and host. A request URI without a host fails in
     * getAuthorizationGrant with a NullPointerException.
     */
    private class GrantFetcher implements ChallengeHandler {
        @Override
        public String getAccessToken(CloudAuthRequest request, BearerChallenge challenge) {
            AccessTokenResponse tokenResponse = getAuthorizationGrant(challenge.getIssuer(), request.getUri().getHost());
            return tokenResponse.getAccessToken();
        }

        @Deprecated
        @Override
        public String getAccessToken(CloudAuthRequest request, Challenge challenge) {
            return getAccessToken(request, challenge.asBase());
        }

        @Override
        public boolean returnsBearerToken() {
            return false;
        }
    }

    /**
     * Equality uses the URI's equals and the credentials' equals. All NullCredentials are equal,
     * so every NullCredentials caller with the same issuer shares one client.
     */
    private static final class InstanceKey {
        private final URI issuer;
        private final CloudAuthCredentials credentials;

        private InstanceKey(URI issuer, CloudAuthCredentials credentials) {
            this.issuer = Objects.requireNonNull(issuer, "issuer");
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
            return Objects.equals(issuer, that.issuer)
                    && Objects.equals(credentials, that.credentials);
        }

        @Override
        public int hashCode() {
            return Objects.hash(issuer, credentials);
        }

    }
}
