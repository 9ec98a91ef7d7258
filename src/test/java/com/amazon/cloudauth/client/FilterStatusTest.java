package com.amazon.cloudauth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.cloudauth.authorization.AuthorizationException;
import com.amazon.cloudauth.token.ScopeException;
import com.amazon.cloudauth.token.ScopeManager;

import java.net.URI;
import java.net.URL;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FilterStatusTest {

    private static CloudAuthResponse response(int status, String body) throws Exception {
        return CloudAuthResponse.from(CloudAuthRequest.from(new URL("https://svc.local/x")).build())
                .status(status).payload(body).build();
    }

    @Test
    void badResponseFilterMapsStatuses() throws Exception {
        BadResponseFilter filter = new BadResponseFilter();
        CloudAuthResponse ok = response(200, "{}");
        assertSame(ok, filter.after(ok));
        UnauthorizedException unauthorized = assertThrows(UnauthorizedException.class,
                () -> filter.after(response(401, "{\"error\":\"invalid_token\",\"error_description\":\"expired\"}")));
        assertEquals("invalid_token", unauthorized.getError().getError());
        assertEquals("expired", unauthorized.getError().getDescription().get());
        assertThrows(UnauthorizedException.class, () -> filter.after(response(400, "")));
        assertEquals(403, assertThrows(AccessDeniedException.class, () -> filter.after(response(403, ""))).getStatus());
        assertEquals(500, assertThrows(AccessDeniedException.class, () -> filter.after(response(500, ""))).getStatus());
        assertEquals(404, assertThrows(BadResponseException.class, () -> filter.after(response(404, "not json"))).getStatus());

        CloudAuthResponse redirect = CloudAuthResponse.from(response(307, "")).header("Location", "http://svc.local/y").build();
        assertEquals(400, new RedirectFilter(URI.create("https://auth.local")).after(redirect).getStatus());
        assertThrows(UnauthorizedException.class, () -> new UnauthorizedFilter().after(response(401, "")));
    }

    @Test
    void http401FilterMapsChallengeFailures() throws Exception {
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
        assertEquals(400, filter.after(response(401, "")).getStatus());
        CloudAuthResponse challenged = CloudAuthResponse.from(response(401, ""))
                .header("WWW-Authenticate", "Bearer realm=Svc, iss=\"https://auth.local\"").build();
        assertEquals(403, filter.after(challenged).getStatus());
        CloudAuthResponse ok = response(200, "{}");
        assertSame(ok, filter.after(ok));
    }

    @Test
    void scopeRules() throws Exception {
        assertEquals(Set.of("a:b", "c"), ScopeManager.scopesFromString("c a:b c"));
        assertEquals("a b", ScopeManager.toString(Set.of("b", "a")));
        ScopeManager.validateScopeString("Svc:Read Svc:Write");
        assertThrows(ScopeException.class, () -> ScopeManager.validateScopeString(""));
        assertThrows(ScopeException.class, () -> ScopeManager.validateScopeString("bad\"scope"));
    }
}
