/*
 * Provisions an identity for ExampleService under a new temporary root, then serves TLS on
 * loopback, demanding client certificates and answering each connection with a greeting naming the
 * peer's application. One path provider feeds the server and every client, so each client presents
 * that same certificate. The main thread connects once per target name and prints the reply or the
 * failure; closing the listener is what ends the server thread.
 */
import com.amazon.aaa.tls.AaaTlsSslContextFactory;
import com.amazon.aaa.tls.certificate.AAAIdentityCertificatePropertiesImpl;
import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import standin.AaaAgent;

/**
 * Provisions an AAA identity for ExampleService under a fresh root (as the AAA agent would), then
 * does a mutually authenticated TLS handshake with it on loopback, and one that names another
 * service.
 */
public class AaaTlsExample {
    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("aaatls");
        AaaAgent.provision(root, "ExampleService", List.of("ExampleService"), AaaAgent.newCa());
        AaaTlsCertificatePathProviderJKS paths = new AaaTlsCertificatePathProviderJKS() {
            public String getCACertPassword() { return "amazon"; }
            public String getCACertPath() { return root + "/var/state/aaatls/aaaca.jks"; }
            public String getCertAlias() { return "aaa_identity_cert"; }
            public String getCertPassword() { return "amazon"; }
            public String getCertPath() { return root + "/var/state/aaatls/aaaic.jks"; }
        };
        SSLContext server = new AaaTlsSslContextFactory.Builder("ExampleService").withPathProvider(paths).build();
        // Port 0 lets the system pick a free port, read back later with getLocalPort; binding to
        // the loopback address keeps the listener local.
        SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 5,
                java.net.InetAddress.getLoopbackAddress());
        // Without this no client certificate is requested, and getPeerCertificates below would
        // throw.
        listener.setNeedClientAuth(true);
        Thread serverThread = new Thread(() -> {
            while (true) {
                try (SSLSocket s = (SSLSocket) listener.accept()) {
                    String peer = new AAAIdentityCertificatePropertiesImpl(
                            (java.security.cert.X509Certificate) s.getSession().getPeerCertificates()[0]).getAAAApplicationName();
                    new PrintWriter(s.getOutputStream(), true).println("hello " + peer);
                } catch (Exception e) {
                    // Closing the listener makes accept throw, which ends the thread here; other
                    // failures, such as a refused handshake, are dropped and the loop keeps
                    // serving.
                    if (listener.isClosed()) return;
                }
            }
        });
        serverThread.start();

        for (String target : new String[] {"ExampleService", "OtherService"}) {
            // The target name goes into the builder, so each target gets its own client context.
            SSLContext client = new AaaTlsSslContextFactory.Builder(target).withPathProvider(paths).build();
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                // Forces the handshake now, so a rejection lands in the catch below.
                s.startHandshake();
                System.out.println(target + ": " + new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            } catch (Exception e) {
                System.out.println(target + ": refused: " + e.getMessage());
            }
        }
        listener.close();
    }
}
