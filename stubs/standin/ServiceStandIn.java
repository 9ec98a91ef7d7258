// Stand-in for the service under test (the user's own service, not part of this project): an HTTPS
// server on 127.0.0.1 that enforces Bearer tokens as a CloudAuth-enabled service would, for the
// three frameworks the verification tool speaks. CORAL names the operation in X-AMZ-TARGET and
// sends JSON; AREST names it by the last path segment; BSF sends a Rendezvous datagram whose Method
// is the operation, and is answered with a datagram holding Results. No or an unparsable token
// gives 401; a token the authorization server stand-in (run in the same process) did not mint for
// this service and operation gives 401, or 403 for BSF; a right token gives 200. With --open every
// request is let through.
package standin;

import amazon.platform.clienttoolkit.util.TibrvdDatagramConverter;

import com.amazon.cloudauth.BearerCredentials;
import com.amazon.cloudauth.aaa.AAAClaimGenerators;
import com.amazon.cloudauth.token.ScopeManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Usage: {@code ServiceStandIn <serviceName> [authPort] [servicePort] [--open]}, ports 8443 and
 * 8444 by default; starts the authorization server stand-in too.
 */
public class ServiceStandIn {

    private final HttpsServer server;
    private final AuthServer auth;
    private final String serviceName;
    private final boolean open;

    public ServiceStandIn(String serviceName, AuthServer auth, int port, boolean open) throws Exception {
        this.serviceName = serviceName;
        this.auth = auth;
        this.open = open;
        server = AuthServer.httpsServer(port);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean bsf = "application/x-tibrv-bytes".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
        String target = exchange.getRequestHeaders().getFirst("X-AMZ-TARGET");
        String operation;
        try {
            if (bsf) {
                operation = String.valueOf(TibrvdDatagramConverter.deserialize(body, 0, body.length).get("Method"));
            } else if (target != null) {
                new ObjectMapper().readTree(body);
                operation = target.substring(target.lastIndexOf('.') + 1);
            } else {
                String path = exchange.getRequestURI().getPath();
                operation = path.substring(path.lastIndexOf('/') + 1);
            }
        } catch (Exception e) {
            reply(exchange, bsf, 400, "Bad request: " + e);
            return;
        }
        String scope = AAAClaimGenerators.getScope(serviceName, operation);
        if (!open) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token;
            try {
                token = BearerCredentials.fromHeader(header).getToken();
            } catch (RuntimeException e) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + serviceName + "\", iss=\""
                        + auth.getIssuer() + "\", scope=\"" + scope + "\"");
                reply(exchange, bsf, 401, "A Bearer token is required");
                return;
            }
            JsonObject claims = auth.claims(token);
            if (claims == null || !serviceName.equals(claims.getString("realm"))
                    || !ScopeManager.scopesFromString(claims.getString("scope", "")).contains(scope)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + serviceName + "\", iss=\""
                        + auth.getIssuer() + "\", scope=\"" + scope + "\", error=\"invalid_token\"");
                reply(exchange, bsf, bsf ? 403 : 401, "The token does not allow " + scope);
                return;
            }
        }
        reply(exchange, bsf, 200, serviceName + "." + operation + " done");
    }

    private static void reply(HttpExchange exchange, boolean bsf, int status, String message) throws IOException {
        if (!bsf) {
            AuthServer.send(exchange, status, Json.createObjectBuilder().add("message", message).build());
            return;
        }
        byte[] bytes;
        try {
            bytes = new TibrvdDatagramConverter().serialize(Map.of("Results", message), "UTF-8");
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-tibrv-bytes");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        boolean open = args.length > 0 && args[args.length - 1].equals("--open");
        int count = open ? args.length - 1 : args.length;
        AuthServer auth = new AuthServer(count > 1 ? Integer.parseInt(args[1]) : 8443);
        ServiceStandIn service = new ServiceStandIn(args[0], auth, count > 2 ? Integer.parseInt(args[2]) : 8444, open);
        System.out.println("Authorization server stand-in, issuer " + auth.getIssuer());
        System.out.println("Service stand-in " + args[0] + " on https://localhost:" + service.getPort() + "/"
                + (open ? " (lets every request through)" : ""));
    }
}
