// Stand-in for the CloudAuth authorization server (a sign-in service that can't be had here): an
// HTTPS server on 127.0.0.1 that answers the discovery document, the authorization endpoint
// (grants and OpenID id_tokens), the token endpoint, introspection, bootstrap, jagrinfo and JWKS,
// minting opaque tokens per request and remembering their claims. Callers authenticate to the
// authorization endpoint with a SigV4 Authorization header (its form and date are checked, not its
// signature) or an AAA client certificate issued by the stand-in CA; every other endpoint wants a
// Bearer token this server minted for its own realm, and answers a 401 Bearer challenge without one.
package standin;

import com.amazon.aaa.tls.certificate.AAAIdentityCertificatePropertiesImpl;
import com.amazon.cloudauth.token.AmrClaimValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Usage: {@code AuthServer [port]}, 8443 by default; the issuer is {@code https://localhost:<port>}.
 * Clients trust it through the trust store that holds the stand-in CA
 * (src/main/resources/InternalAndExternalTrustStore.jks, password "amazon").
 */
public class AuthServer {

    public static final String KEY_STORE = "/standin/localhost.jks";
    public static final String PASSWORD = "amazon";
    public static final String REALM = "CloudAuth";
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final long LIFETIME_SECONDS = 3600;
    private static final Pattern SIGV4 = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/,]+)/\\d{8}/[^/]+/[^/]+/aws4_request, SignedHeaders=[a-z0-9;-]+, Signature=[0-9a-f]{64}");
    private static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private final HttpsServer server;
    private final String issuer;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final RSAPublicKey signingKey;

    /** The stand-in CA's key store: the CA and a localhost certificate that it signed. */
    public static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = AuthServer.class.getResourceAsStream(KEY_STORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** A TLS context presenting the localhost certificate and trusting the stand-in CA. */
    public static SSLContext sslContext() throws Exception {
        KeyStore store = keyStore();
        KeyStore identity = KeyStore.getInstance("JKS");
        identity.load(null, null);
        identity.setEntry("localhost", store.getEntry("localhost", new KeyStore.PasswordProtection(PASSWORD.toCharArray())),
                new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(identity, PASSWORD.toCharArray());
        KeyStore ca = KeyStore.getInstance("JKS");
        ca.load(null, null);
        ca.setCertificateEntry("ca", store.getCertificate("ca"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(ca);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** An HTTPS server on 127.0.0.1 that asks for, but does not need, a client certificate. */
    public static HttpsServer httpsServer(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SSLContext context = sslContext();
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        return server;
    }

    public AuthServer(int port) throws Exception {
        server = httpsServer(port);
        issuer = "https://localhost:" + server.getAddress().getPort();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Only the public half of this pair is kept, so nothing is ever signed with it, and the
        // /jwks keys match no signature. Under OpenID Connect, the jwks_uri keys are what clients
        // use to check id_token signatures.
        signingKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
        server.createContext("/", this::handle);
        server.start();
    }

    public String getIssuer() {
        return issuer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The claims of a token this server minted, or null. */
    public JsonObject claims(String token) {
        JsonObject claims = token == null ? null : tokens.get(token);
        return claims != null && claims.getJsonNumber("exp").longValue() > Instant.now().getEpochSecond() ? claims : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            switch (exchange.getRequestURI().getPath()) {
                case "/.well-known/openid-configuration":
                    send(exchange, 200, Json.createObjectBuilder()
                            .add("issuer", issuer)
                            .add("authorization_endpoint", issuer + "/authorize")
                            .add("token_endpoint", issuer + "/token")
                            .add("introspection_endpoint", issuer + "/introspect")
                            .add("bootstrap_endpoint", issuer + "/bootstrap")
                            .add("jagrinfo_endpoint", issuer + "/jagrinfo")
                            .add("jwks_uri", issuer + "/jwks")
                            .build());
                    return;
                case "/authorize":
                    authorize(exchange, params);
                    return;
                case "/token":
                    token(exchange, params);
                    return;
                default:
                    break;
            }
            JsonObject caller = claims(bearer(exchange));
            if (caller == null || !REALM.equals(caller.getString("realm", null))) {
                challenge(exchange, "invalid_token");
                return;
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/introspect":
                    JsonObject claims = claims(params.get("token"));
                    send(exchange, 200, claims == null ? Json.createObjectBuilder().add("active", false).build() : claims);
                    return;
                case "/bootstrap":
                    send(exchange, 200, Json.createObjectBuilder()
                            .add("cdo_id", "cdo:" + caller.getString("sub"))
                            .add("sub", caller.getString("sub"))
                            .add("aud", Json.createArrayBuilder().add(caller.getString("client_id")))
                            .build());
                    return;
                case "/jagrinfo":
                    JsonObjectBuilder info = Json.createObjectBuilder();
                    tokens.values().stream().filter(t -> t.getString("jti").equals(params.get("jti"))).findFirst()
                            .ifPresent(t -> info.add("aaaIdentityId", t.getString("sub")));
                    send(exchange, 200, info.build());
                    return;
                case "/jwks":
                    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                    send(exchange, 200, Json.createObjectBuilder().add("keys", Json.createArrayBuilder().add(
                            Json.createObjectBuilder().add("kty", "RSA").add("kid", "standin-1").add("alg", "RS256")
                                    .add("use", "sig")
                                    .add("n", b64.encodeToString(unsigned(signingKey.getModulus())))
                                    .add("e", b64.encodeToString(unsigned(signingKey.getPublicExponent()))))).build());
                    return;
                default:
                    error(exchange, 404, "not_found", "No such endpoint");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "invalid_request", String.valueOf(e.getMessage()));
        }
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /** Who calls: the SigV4 access key, or the AAA application of the client certificate; null if neither. */
    private static String authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher sigv4 = SIGV4.matcher(authorization);
            String date = exchange.getRequestHeaders().getFirst("x-amz-date");
            // Only the form of the Authorization header and an x-amz-date within 15 minutes of now
            // are checked here, and any access key is accepted. A real SigV4 service also
            // recomputes the signature with the caller's secret key and rejects a mismatch.
            if (!sigv4.matches() || date == null || Duration.between(
                    java.time.LocalDateTime.parse(date, AMZ_DATE).toInstant(ZoneOffset.UTC), Instant.now()).abs()
                    .compareTo(Duration.ofMinutes(15)) > 0) {
                return null;
            }
            return "aws:" + sigv4.group(1);
        }
        try {
            X509Certificate cert = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            return "aaa:" + new AAAIdentityCertificatePropertiesImpl(cert).getAAAApplicationName();
        } catch (Exception e) {
            return null;
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String caller = authenticate(exchange);
        String responseType = params.getOrDefault("response_type", "");
        if (responseType.equals("assertion")) {
            if (caller == null) {
                error(exchange, 401, "access_denied", "Sign the request with SigV4 or present an AAA client certificate");
                return;
            }
            send(exchange, 200, mint(caller, params.get("host"), "grant", "", params.get("host"), amr(caller)));
            return;
        }
        if (!responseType.contains("id_token") || params.get("redirect_uri") == null) {
            error(exchange, 400, "unsupported_response_type", "Unsupported response_type: " + responseType);
            return;
        }
        StringBuilder location = new StringBuilder(params.get("redirect_uri")).append('#');
        if (caller == null) {
            location.append("error=login_required&error_description=")
                    .append(URLEncoder.encode("The caller is not authenticated", StandardCharsets.UTF_8));
        } else {
            JsonObject token = mint(caller, params.get("client_id"), "id_token", params.getOrDefault("scope", "openid"),
                    params.get("client_id"), amr(caller));
            // The id_token here is the same opaque random string the token map is keyed by, and
            // its claims are only reachable through /introspect. OpenID Connect defines an
            // id_token as a signed JWT that carries its claims itself.
            location.append("id_token=").append(token.getString("access_token"))
                    .append("&expires_in=").append(LIFETIME_SECONDS);
        }
        if (params.get("state") != null) {
            location.append("&state=").append(URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String grantType = params.getOrDefault("grant_type", "");
        if (grantType.equals(JWT_BEARER)) {
            JsonObject grant = claims(params.get("assertion"));
            if (grant == null || !"grant".equals(grant.getString("realm"))) {
                // A missing or unknown assertion gets a 401 Bearer challenge here. OAuth 2.0 (RFC
                // 6749) answers an invalid_grant with a 400 error response and no WWW-Authenticate
                // challenge.
                challenge(exchange, params.get("assertion") == null ? null : "invalid_grant");
                return;
            }
            send(exchange, 200, mint(grant.getString("sub"), params.get("host"), REALM, "", grant.getString("sub"),
                    AmrClaimValue.ASSERTION_VALUE.toString()));
        } else if (grantType.equals("client_credentials")) {
            JsonObject caller = claims(bearer(exchange));
            if (caller == null || !REALM.equals(caller.getString("realm"))) {
                challenge(exchange, caller == null && bearer(exchange) == null ? null : "invalid_token");
                return;
            }
            if (params.get("host") == null || params.get("realm") == null) {
                error(exchange, 400, "invalid_request", "host and realm are required");
                return;
            }
            send(exchange, 200, mint(caller.getString("sub"), params.get("host"), params.get("realm"),
                    params.getOrDefault("scope", ""), caller.getString("sub"), caller.getJsonArray("amr").getString(0)));
        } else {
            error(exchange, 400, "unsupported_grant_type", "Unsupported grant_type: " + grantType);
        }
    }

    /** How a caller that {@link #authenticate} named proved who it is, as an amr claim value. */
    private static String amr(String caller) {
        return (caller.startsWith("aws:") ? AmrClaimValue.SIGV4_VALUE : AmrClaimValue.MTLS_VALUE).toString();
    }

    /** Mints a token and answers with the token response; the claims are kept for introspection. */
    private JsonObject mint(String subject, String audience, String realm, String scope, String clientId, String amr) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long now = Instant.now().getEpochSecond();
        JsonObjectBuilder claims = Json.createObjectBuilder()
                .add("active", true).add("iss", issuer).add("sub", subject)
                .add("aud", Json.createArrayBuilder().add(audience == null ? "localhost" : audience))
                .add("realm", realm).add("client_id", clientId == null ? subject : clientId)
                .add("iat", now).add("nbf", now).add("exp", now + LIFETIME_SECONDS)
                .add("jti", Long.toHexString(random.nextLong())).add("amr", Json.createArrayBuilder().add(amr));
        if (!scope.isEmpty()) {
            claims.add("scope", scope);
        }
        tokens.put(token, claims.build());
        JsonObjectBuilder response = Json.createObjectBuilder()
                .add("access_token", token).add("token_type", "Bearer").add("expires_in", LIFETIME_SECONDS);
        if (!scope.isEmpty()) {
            response.add("scope", scope);
        }
        return response.build();
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
    }

    private void challenge(HttpExchange exchange, String error) throws IOException {
        String header = "Bearer realm=\"" + REALM + "\", iss=\"" + issuer + "\"" + (error == null ? "" : ", error=\"" + error + "\"");
        exchange.getResponseHeaders().set("WWW-Authenticate", header);
        error(exchange, 401, error == null ? "unauthorized" : error, "A Bearer token from " + issuer + " is needed");
    }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        send(exchange, status, Json.createObjectBuilder().add("error", error).add("error_description", description).build());
    }

    static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query and, for a form POST, the body parameters. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[] {query, body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        AuthServer server = new AuthServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Authorization server stand-in, issuer " + server.getIssuer());
    }
}
