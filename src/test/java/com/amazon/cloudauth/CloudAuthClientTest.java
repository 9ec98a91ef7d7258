/*
 * Drives the cloudauth client library against an AuthServer on a free local port, started once
 * before all tests and stopped after them. Access tokens are requested through bearer challenges,
 * either with static access-key credentials or with a client certificate that AaaAgent issues from
 * the server's own CA, and the server's claims() reads back a token's claims so subject, realm and
 * audience can be checked. Further tests cover introspection, bootstrap, job lookup by jti and the
 * key set, OpenID redirects and token fetches, claims-set validation rules, parsing and writing of
 * authorization headers, and refusal of calls without credentials.
 */
package com.amazon.cloudauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.cloudauth.authheader.AuthHeaderParseException;
import com.amazon.cloudauth.authorization.AuthorizationException;
import com.amazon.cloudauth.client.AccessTokenResponse;
import com.amazon.cloudauth.client.Challenge;
import com.amazon.cloudauth.client.CloudAuthClient;
import com.amazon.cloudauth.client.CloudAuthCredentials;
import com.amazon.cloudauth.client.CloudAuthRequest;
import com.amazon.cloudauth.client.Method;
import com.amazon.cloudauth.client.OAuthPrincipal;
import com.amazon.cloudauth.client.ResourceIdentifier;
import com.amazon.cloudauth.client.UnauthorizedException;
import com.amazon.cloudauth.credential.AwsStaticCredentialsProvider;
import com.amazon.cloudauth.credential.BasicAwsCredentials;
import com.amazon.cloudauth.jwk.JsonWebKey;
import com.amazon.cloudauth.jwk.RSAJsonWebKey;
import com.amazon.cloudauth.openid.CloudAuthOpenIdClient;
import com.amazon.cloudauth.openid.OIDCRequest;
import com.amazon.cloudauth.openid.OIDCResponse;
import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.validation.JwtTokenValidator;
import com.amazon.cloudauth.token.validation.rules.ClaimsSetValidationRules;

import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AaaAgent;
import standin.AuthServer;

class CloudAuthClientTest {

    /**
     * Shared by every test; static because it is set up in a BeforeAll method.
     */
    private static AuthServer server;
    private static URI issuer;
    /**
     * Static key pair and region; tokens granted with it carry subject aws:AKIDTEST, built from
     * the access key id.
     */
    private static final CloudAuthCredentials IAM = new CloudAuthCredentials.AwsCredentials(
            AwsStaticCredentialsProvider.create(new BasicAwsCredentials("AKIDTEST", "secret")), "us-west-2");

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port; the issuer URI the server reports is used by every client and
        // challenge below.
        server = new AuthServer(0);
        issuer = URI.create(server.getIssuer());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A bearer challenge naming this server as issuer, with the given realm and a single scope.
     */
    private static BearerChallenge challenge(String realm, String scope) {
        return BearerChallenge.builder().withIssuer(issuer).withRealm(realm).withScopes(Set.of(scope)).build();
    }

    @Test
    void accessTokenThroughTheChallengeWithIamCredentials() {
        CloudAuthClient client = CloudAuthClient.getInstance(issuer, IAM);
        BearerChallenge challenge = challenge("Svc", "Svc:Read");
        // ResourceIdentifier is written as a lambda; its string becomes the token's audience,
        // checked below.
        ResourceIdentifier resource = () -> "svc.local";
        AccessTokenResponse first = client.getAccessToken(resource, challenge);
        assertEquals(Set.of("Svc:Read"), first.getScopes());
        JsonObject claims = server.claims(first.getAccessToken());
        assertEquals("aws:AKIDTEST", claims.getString("sub"));
        assertEquals("Svc", claims.getString("realm"));
        assertEquals("svc.local", claims.getJsonArray("aud").getString(0));

        // Without a challenge the client returns the token it already holds for this resource,
        // equal to the first one.
        assertEquals(first, client.getAccessToken(resource).get());
        // Passing the challenge again fetches a new token instead of reusing the held one, so the
        // token strings differ.
        AccessTokenResponse refreshed = client.getAccessToken(resource, challenge);
        assertNotEquals(first.getAccessToken(), refreshed.getAccessToken());
        AccessTokenResponse wider = client.getAccessToken(() -> "svc.local", BearerChallenge.builder().withIssuer(issuer)
                .withRealm("Svc").withScopes(Set.of("Svc:Read", "Svc:Write")).build());
        assertEquals(Set.of("Svc:Read", "Svc:Write"), wider.getScopes());
    }

    @Test
    void accessTokenWithAClientCertificate(@TempDir Path root) throws Exception {
        // The CA entry comes from the server's key store, so the identity certificate AaaAgent
        // writes chains to that CA and the server grants a token with subject aaa:CertClient.
        KeyStore.PrivateKeyEntry ca = (KeyStore.PrivateKeyEntry) AuthServer.keyStore()
                .getEntry("ca", new KeyStore.PasswordProtection(AuthServer.PASSWORD.toCharArray()));
        AaaAgent.provision(root, "CertClient", List.of("CertClient"), ca);
        KeyStore keys = KeyStore.getInstance("JKS");
        try (var in = java.nio.file.Files.newInputStream(root.resolve("var/state/aaatls/aaaic.jks"))) {
            keys.load(in, "amazon".toCharArray());
        }
        // A SunX509 factory over the identity store supplies key managers that present the
        // certificate during TLS.
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "amazon".toCharArray());
        CloudAuthClient client = CloudAuthClient.getInstance(issuer,
                new CloudAuthCredentials.ClientCertificate(factory.getKeyManagers()));
        AccessTokenResponse token = client.getAccessToken(() -> "svc.local", challenge("Svc", "Svc:Write"));
        assertEquals("aaa:CertClient", server.claims(token.getAccessToken()).getString("sub"));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // A direct GET to /authorize with response_type=assertion and a host parameter, sent over
        // a TLS context that carries the client key managers.
        CloudAuthRequest grant = CloudAuthRequest.from(issuer + "/authorize").method(Method.GET)
                .param("response_type", "assertion").param("host", "svc.local").sslContext(tls).build();
        // A request rebuilt with from(grant) still succeeds with status 200, so it carries over
        // what the call needs.
        assertEquals(200, CloudAuthRequest.from(grant).build().invoke().getStatus());
        assertIdentityTokenPassesTheRules(new CloudAuthCredentials.ClientCertificate(factory.getKeyManagers()), "mtls");
    }

    /** An id_token fetched with these credentials, introspected, passes the identity-token rules. */
    private static void assertIdentityTokenPassesTheRules(CloudAuthCredentials credentials, String amr) throws Exception {
        CloudAuthOpenIdClient oidc = CloudAuthOpenIdClient.getInstance(credentials);
        // parseRedirect turns the authorize URI's query into a request; it is present here because
        // the query asks for an id_token with scope openid.
        OIDCRequest request = oidc.parseRedirect(URI.create(issuer + "/authorize?response_type=id_token&scope=openid"
                + "&client_id=app&redirect_uri=https://app.local/cb")).get();
        String idToken = oidc.fetchOIDCTokens("https://app.local/" + amr, request).getIdentityToken().get();
        // Introspection goes through a separate client with the static keys; the introspected
        // claims, not the raw token, are what the identity-token rules validate.
        JsonObject claims = CloudAuthClient.getInstance(issuer, IAM).introspect(idToken).getIntrospectionResponse();
        assertEquals(amr, claims.getJsonArray("amr").getString(0));
        JwtTokenValidator.builder().withValidationRules(
                ClaimsSetValidationRules.getDefaultIdentityTokenIntrospectionRules(issuer.toString())).build().validate(claims);
    }

    @Test
    void introspectionBootstrapJagrInfoAndKeys() throws Exception {
        CloudAuthClient client = CloudAuthClient.getInstance(issuer, IAM);
        String token = client.getAccessToken(() -> "svc.local", challenge("Svc", "Svc:List")).getAccessToken();
        OAuthPrincipal principal = client.introspect(token);
        // A freshly granted token is active and valid at the current instant.
        assertTrue(principal.isActive());
        assertTrue(principal.isValidFor(Instant.now()));
        // An unparseable token comes back inactive rather than throwing.
        assertFalse(client.introspect("not-a-token").isActive());
        assertEquals("aws:AKIDTEST", client.bootstrap().getSubject());
        // The token's jti claim is the key for the job lookup, which reports the same identity as
        // the token's subject.
        assertEquals("aws:AKIDTEST", client.getJagrInfo(server.claims(token).getString("jti")).aaaIdentityId().get());
        // The key is looked up by its id in the server's key set; its modulus is expected to be
        // 2048 bits.
        JsonWebKey key = client.getJWKS().getKeys().get("standin-1");
        assertEquals(2048, ((RSAPublicKey) ((RSAJsonWebKey) key).toPublicKey()).getModulus().bitLength());
        String modulus = key.toJson().getString("n");
        // The modulus is base64url without padding, and 2048 bits decode to exactly 256 bytes.
        assertTrue(!modulus.contains("=") && java.util.Base64.getUrlDecoder().decode(modulus).length == 256, modulus);
        // The same key JSON with key_ops set to encrypt must be refused by fromJson.
        JsonObject signingKeyForEncryption = Json.createObjectBuilder(key.toJson())
                .add("key_ops", Json.createArrayBuilder().add("encrypt")).build();
        assertThrows(IllegalArgumentException.class, () -> RSAJsonWebKey.fromJson(signingKeyForEncryption));
    }

    @Test
    void openIdTokensFromARedirect() throws Exception {
        CloudAuthOpenIdClient oidc = CloudAuthOpenIdClient.getInstance(IAM);
        URI location = URI.create(issuer + "/authorize?response_type=id_token&scope=openid&client_id=app"
                + "&redirect_uri=https://app.local/cb&state=s1");
        OIDCRequest request = oidc.parseRedirect(location).get();
        // Rebuilding the URL must not add state a second time: if it did, indexOf and lastIndexOf
        // would differ; the state check below rules out the case where it is missing.
        String query = request.toUrl(IAM).getQuery();
        assertEquals(query.indexOf("&state=s1"), query.lastIndexOf("&state=s1"), query);
        OIDCResponse response = oidc.fetchOIDCTokens("https://app.local/page", request);
        assertEquals("s1", response.getState().get());
        assertEquals("app", server.claims(response.getIdentityToken().get()).getString("client_id"));
        // Asking again for the same page returns the response already fetched for it.
        assertEquals(response, oidc.getOIDCTokens("https://app.local/page").get());
        assertIdentityTokenPassesTheRules(IAM, "sigv4");

        // A caller without credentials gets an error response, login_required, rather than an
        // exception.
        OIDCResponse denied = CloudAuthOpenIdClient.getInstance(new CloudAuthCredentials.NullCredentials())
                .fetchOIDCTokens("https://app.local/page", request);
        assertEquals("login_required", denied.getError().get().getError());
        // A redirect carrying only scope=email is not taken as an OpenID request, so the optional
        // is empty.
        assertFalse(oidc.parseRedirect(URI.create(issuer + "/authorize?scope=email")).isPresent());
    }

    @Test
    void claimsValidationRules() throws Exception {
        String token = CloudAuthClient.getInstance(issuer, IAM)
                .getAccessToken(() -> "svc.local", challenge("Svc", "Svc:Get")).getAccessToken();
        JsonObject claims = server.claims(token);
        JwtTokenValidator.builder().withValidationRules(
                ClaimsSetValidationRules.getDefaultAccessTokenIntrospectionRules(issuer.toString())).build().validate(claims);

        // Validating against another issuer fails with IncorrectIssuer.
        ClaimsSetException wrongIssuer = assertThrows(ClaimsSetException.class, () -> JwtTokenValidator.builder()
                .withValidationRules(ClaimsSetValidationRules.getDefaultAccessTokenIntrospectionRules("https://other"))
                .build().validate(claims));
        assertEquals(ClaimsSetException.ClaimsSetError.IncorrectIssuer, wrongIssuer.getError());
        // A clock fixed two hours ahead makes the token count as expired, so its lifetime is under
        // two hours.
        Clock later = Clock.fixed(Instant.now().plus(Duration.ofHours(2)), ZoneOffset.UTC);
        ClaimsSetException expired = assertThrows(ClaimsSetException.class, () -> JwtTokenValidator.builder()
                .withValidationRules(ClaimsSetValidationRules.getDefaultAccessTokenIntrospectionRules(issuer.toString(), later))
                .build().validate(claims));
        assertEquals(ClaimsSetException.ClaimsSetError.Expired, expired.getError());
        // The token holds Svc:Get only, so a rule requiring Svc:Put reports InsufficientScope.
        ClaimsSetException scope = assertThrows(ClaimsSetException.class, () -> JwtTokenValidator.builder()
                .withValidationRule(ClaimsSetValidationRules.newScopeValidationRule(Set.of("Svc:Put"))).build().validate(claims));
        assertEquals(ClaimsSetException.ClaimsSetError.InsufficientScope, scope.getError());
        assertThrows(ClaimsSetException.class, () -> JwtTokenValidator.builder()
                .withValidationRule(ClaimsSetValidationRules.newAudienceValidationRule(Set.of("other.local"))).build().validate(claims));
        // An audience entry that is a number rather than a string is reported as InvalidAudience.
        JsonObject numberAudience = Json.createObjectBuilder(claims).add("aud", Json.createArrayBuilder().add(1)).build();
        assertEquals(ClaimsSetException.ClaimsSetError.InvalidAudience, assertThrows(ClaimsSetException.class, () -> JwtTokenValidator
                .builder().withValidationRule(ClaimsSetValidationRules.newAudienceValidationRule(Set.of("svc.local")))
                .build().validate(numberAudience)).getError());

        // The scope failure maps to status 403, and its challenge header parses back with error
        // insufficient_scope and the required scope.
        AuthorizationException denied = AuthorizationException.fromClaimsSetException(scope);
        assertEquals(403, denied.getError().getStatus());
        BearerChallenge header = BearerChallenge.fromHeader(denied.getChallengeHeader(issuer.toString(), Set.of("Svc:Put"), "Svc"));
        assertEquals("insufficient_scope", header.getError().get());
        assertEquals(Set.of("Svc:Put"), header.getScopes());
    }

    @Test
    void authHeadersParseAndWrite() {
        // The header holds a Basic challenge before the Bearer one; the Bearer one is chosen, the
        // space-separated scope "b a" becomes a set, and the unknown parameter extra is kept among
        // the additional parameters.
        BearerChallenge parsed = BearerChallenge.fromHeader(
                "Basic realm=x, Bearer realm=\"Svc\", iss=\"https://auth.local\", scope=\"b a\", error=invalid_token, "
                        + "error_uri=\"https://auth.local/e\", extra=1");
        assertEquals("Svc", parsed.getRealm());
        assertEquals(URI.create("https://auth.local"), parsed.getIssuer());
        assertEquals(Set.of("a", "b"), parsed.getScopes());
        assertEquals(URI.create("https://auth.local/e"), parsed.getErrorUri().get());
        assertEquals(java.util.Map.of("extra", "1"), parsed.getAdditionalParams());
        // Writing the challenge and parsing it again gives an equal challenge.
        assertEquals(parsed, BearerChallenge.fromHeader(parsed.toHeaderString()));
        assertTrue(BearerChallenge.builder().build().getScopes().isEmpty());
        // A header with no Bearer challenge fails with NoSuchElementException, an unterminated
        // quote is a parse error, and the generic Challenge.fromHeader refuses the Basic scheme.
        assertThrows(NoSuchElementException.class, () -> BearerChallenge.fromHeader("Basic realm=x"));
        assertThrows(AuthHeaderParseException.class, () -> BearerChallenge.fromHeader("Bearer realm=\"open"));
        assertThrows(IllegalArgumentException.class, () -> Challenge.fromHeader("Basic realm=x"));

        // The scheme is matched regardless of case and written back as Bearer; token characters
        // such as '.', '-' and '~' are kept.
        BearerCredentials credentials = BearerCredentials.fromHeader("bearer abc.DEF-1~");
        assertEquals("abc.DEF-1~", credentials.getToken());
        assertEquals("Bearer abc.DEF-1~", credentials.toHeaderString());
        assertEquals(credentials, BearerCredentials.create("abc.DEF-1~"));
        // toString does not reveal the token.
        assertFalse(credentials.toString().contains("abc"));
        assertThrows(AuthHeaderParseException.class, () -> BearerCredentials.fromHeader("Basic dXNlcjpwdw=="));
    }

    @Test
    void unauthenticatedCallsAreRefused() {
        // Without credentials the token request is refused with an UnauthorizedException whose
        // message asks for a grant.
        CloudAuthClient anonymous = CloudAuthClient.getInstance(issuer, new CloudAuthCredentials.NullCredentials());
        UnauthorizedException e = assertThrows(UnauthorizedException.class,
                () -> anonymous.getAccessToken(() -> "svc.local", challenge("Svc", "Svc:Read")));
        assertTrue(e.getMessage().contains("Needs grant"), e.getMessage());
        // A challenge with an issuer but no realm or scopes is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CloudAuthClient.getInstance(issuer, IAM)
                .getAccessToken(() -> "svc.local", BearerChallenge.builder().withIssuer(issuer).build()));
    }
}
