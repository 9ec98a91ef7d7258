// Stand-in for the local Odin material daemon (an outside service that can't be had here): an HTTP
// server on 127.0.0.1 that answers /query the way OdinDaemonConnection asks it, from the project's
// own MockOdinDaemonConnection, with the materials of a small text file read again on each request.
package standin;

import amazon.odin.httpquery.MockOdinDaemonConnection;
import amazon.odin.httpquery.model.Material;
import amazon.odin.httpquery.model.MaterialType;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Usage: {@code OdinDaemon <materials file> [port]}, port 2009 by default. Each line of the file is
 * {@code set type serial data [notBefore notAfter]}, data as UTF-8 text; '#' starts a comment.
 */
public class OdinDaemon {

    private final HttpServer server;

    public OdinDaemon(Path materialsFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/query", exchange -> {
            int status = 200;
            String body;
            try {
                body = load(materialsFile).queryAndGetResult(exchange.getRequestURI().getRawQuery());
            } catch (RuntimeException e) {
                body = new JSONObject().put("Error", new JSONObject().put("Message", String.valueOf(e))
                        .put("Type", "Sender").put("Code", e.getClass().getSimpleName())).toString();
            }
            if (new JSONObject(body).has("Error")) {
                status = 400;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static MockOdinDaemonConnection load(Path materialsFile) throws IOException {
        MockOdinDaemonConnection daemon = new MockOdinDaemonConnection();
        for (String line : Files.readAllLines(materialsFile, StandardCharsets.UTF_8)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f.length < 4) {
                continue;
            }
            daemon.addMaterialToMaterialSet(new Material(f[0], Long.parseLong(f[2]), MaterialType.valueOf(f[1]),
                    f[3].getBytes(StandardCharsets.UTF_8),
                    f.length > 4 ? Long.parseLong(f[4]) : 0, f.length > 5 ? Long.parseLong(f[5]) : 0));
        }
        return daemon;
    }

    public static void main(String[] args) throws IOException {
        OdinDaemon daemon = new OdinDaemon(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2009);
        System.out.println("Odin daemon stand-in on 127.0.0.1:" + daemon.getPort());
    }
}
