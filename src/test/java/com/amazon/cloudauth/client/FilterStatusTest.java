/*
 * Tests the client package's response filters, SigV4 signer, token parameter names and scope
 * helpers without any server: responses are built directly for a fixed URL. The signer test
 * recomputes the expected Authorization header independently with the JDK's MessageDigest and Mac.
 */
package com.amazon.cloudauth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.cloudauth.authorization.AuthorizationException;
import com.amazon.cloudauth.credential.AwsStaticCredentialsProvider;
import com.amazon.cloudauth.credential.BasicAwsCredentials;
import com.amazon.cloudauth.token.ScopeException;
import com.amazon.cloudauth.token.ScopeManager;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class FilterStatusTest {

    /**
     * Builds a response with the given status and body for a request to a fixed URL; nothing is
     * sent over the network.
     */
    private static CloudAuthResponse response(int status, String body) throws Exception {
        return CloudAuthResponse.from(CloudAuthRequest.from(new URL("https://svc.local/x")).build())
                .status(status).payload(body).build();
    }

    @Test
    void badResponseFilterMapsStatuses() throws Exception {
        BadResponseFilter filter = new BadResponseFilter();
        CloudAuthResponse ok = response(200, "{}");
        // A 200 response passes through as the same instance.
        assertSame(ok, filter.after(ok));
        // The JSON body's error and error_description become the exception's error and
        // description.
        UnauthorizedException unauthorized = assertThrows(UnauthorizedException.class,
                () -> filter.after(response(401, "{\"error\":\"invalid_token\",\"error_description\":\"expired\"}")));
        assertEquals("invalid_token", unauthorized.getError().getError());
        assertEquals("expired", unauthorized.getError().getDescription().get());
        // Mapping by status: 400 gives UnauthorizedException, 403 and 500 give
        // AccessDeniedException carrying the status, and 404 with a non-JSON body gives
        // BadResponseException.
        assertThrows(UnauthorizedException.class, () -> filter.after(response(400, "")));
        assertEquals(403, assertThrows(AccessDeniedException.class, () -> filter.after(response(403, ""))).getStatus());
        assertEquals(500, assertThrows(AccessDeniedException.class, () -> filter.after(response(500, ""))).getStatus());
        assertEquals(404, assertThrows(BadResponseException.class, () -> filter.after(response(404, "not json"))).getStatus());

        // The redirect points to an http Location while the filter's issuer is https; the filter
        // yields a 400 response instead of the redirect.
        CloudAuthResponse redirect = CloudAuthResponse.from(response(307, "")).header("Location", "http://svc.local/y").build();
        assertEquals(400, new RedirectFilter(URI.create("https://auth.local")).after(redirect).getStatus());
        assertThrows(UnauthorizedException.class, () -> new UnauthorizedFilter().after(response(401, "")));
    }

    @Test
    void http401FilterMapsChallengeFailures() throws Exception {
        // A challenge handler that always refuses with InsufficientScope.
        ChallengeHandler refusing = new ChallengeHandler() {
            public boolean returnsBearerToken() {
                return true;
            }

            public String getAccessToken(CloudAuthRequest request, com.amazon.cloudauth.BearerChallenge challenge)
                    throws AuthorizationException {
                throw new AuthorizationException(AuthorizationException.AuthorizationError.InsufficientScope);
            }
        };
        Http401Filter filter = new Http401Filter(new CloudAuthCredentials.NullCredentials(), refusing);
        // A 401 without a WWW-Authenticate header becomes 400; with a Bearer challenge the
        // handler's refusal becomes 403.
        assertEquals(400, filter.after(response(401, "")).getStatus());
        CloudAuthResponse challenged = CloudAuthResponse.from(response(401, ""))
                .header("WWW-Authenticate", "Bearer realm=Svc, iss=\"https://auth.local\"").build();
        assertEquals(403, filter.after(challenged).getStatus());
        CloudAuthResponse ok = response(200, "{}");
        assertSame(ok, filter.after(ok));
    }

    @Test
    void sigV4SignsTheRequestAsSent() throws Exception {
        Map<String, String> headers = new SigV4Signer(AwsStaticCredentialsProvider.create(new BasicAwsCredentials("AKID", "secret")),
                "us-west-2").sign(CloudAuthRequest.from(new URL("https://svc.local/path")).method(Method.GET).build()).getHeaders();
        String date = headers.get("x-amz-date");
        // Credential scope: the first 8 characters of x-amz-date (the date), the region, the
        // service name and the fixed terminator.
        String scope = date.substring(0, 8) + "/us-west-2/execute-api/aws4_request";
        // Canonical request: method, path, empty query, one line per signed header, a blank line
        // ending the header block, the signed-header list and the hash of the empty body.
        String canonical = String.join("\n", "GET", "/path", "", "host:svc.local", "x-amz-date:" + date, "",
                "host;x-amz-date", sha256(""));
        // The signing key starts from the prefix plus the secret and is HMACed once per scope
        // part, in order: date, region, service, terminator.
        byte[] key = "AWS4secret".getBytes(StandardCharsets.UTF_8);
        for (String part : scope.split("/")) {
            key = hmac(key, part);
        }
        // String to sign: algorithm, timestamp, scope and the hash of the canonical request; the
        // signature is its HMAC in hex.
        String signature = HexFormat.of().formatHex(hmac(key, String.join("\n", "AWS4-HMAC-SHA256", date, scope, sha256(canonical))));
        assertEquals("AWS4-HMAC-SHA256 Credential=AKID/" + scope + ", SignedHeaders=host;x-amz-date, Signature=" + signature,
                headers.get("Authorization"));
    }

    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void tokenParameterNamesIgnoreTheDefaultLocale() {
        java.util.Locale before = java.util.Locale.getDefault();
        try {
            // Under Turkish rules the lowercase of 'I' is a dotless i, so a name derived with
            // default-locale case mapping would no longer equal "assertion".
            java.util.Locale.setDefault(java.util.Locale.forLanguageTag("tr"));
            assertEquals("assertion", TokenParams.ASSERTION.value());
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    void scopeRules() throws Exception {
        // Scopes split on spaces and duplicates collapse, so "c a:b c" gives {a:b, c}; writing a
        // set orders it, so {b, a} gives "a b".
        assertEquals(Set.of("a:b", "c"), ScopeManager.scopesFromString("c a:b c"));
        assertEquals("a b", ScopeManager.toString(Set.of("b", "a")));
        ScopeManager.validateScopeString("Svc:Read Svc:Write");
        // An empty scope string and one containing a double quote are both rejected.
        assertThrows(ScopeException.class, () -> ScopeManager.validateScopeString(""));
        assertThrows(ScopeException.class, () -> ScopeManager.validateScopeString("bad\"scope"));
    }
}
