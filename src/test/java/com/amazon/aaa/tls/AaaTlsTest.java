/*
 * Exercises the TLS identity pieces against key stores that AaaAgent writes under a per-test
 * temporary directory. Contexts from AaaTlsSslContextFactory must finish a mutual-TLS handshake
 * for a target name that the server certificate lists and fail for one it does not, and
 * AaaTlsKeyManager must pick up a rewritten store. Default store locations depend on process
 * environment variables, so they are checked by running this class's main in a child JVM with a
 * controlled environment and working directory. The remaining tests parse certificate identity
 * properties and the semicolon-separated extension text, including the messages produced for
 * malformed text.
 */
package com.amazon.aaa.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.aaa.apollo.ApolloStage;
import com.amazon.aaa.environmentroot.EnvironmentRootProviderUtils;
import com.amazon.aaa.internal.tls.TlsTestUtil;
import com.amazon.aaa.partitions.SecurityDomain;
import com.amazon.aaa.partitions.SecurityRegion;
import com.amazon.aaa.tls.certificate.AAAIdentityCertificateProperties;
import com.amazon.aaa.tls.certificate.AAAIdentityCertificatePropertiesImpl;
import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKS;
import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKSImpl;
import com.amazon.aaa.tls.internal.AAACertificateExtension;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AaaAgent;

class AaaTlsTest {

    /**
     * JUnit gives each test its own directory and removes it afterwards; every store and workspace
     * tree below is written beneath it.
     */
    @TempDir Path root;

    private AaaTlsCertificatePathProviderJKS paths() {
        return paths(root);
    }

    /**
     * Points a provider at the layout AaaAgent.provision writes under the given root:
     * var/state/aaatls/aaaca.jks for the CA store and aaaic.jks for the identity store, under
     * alias aaa_identity_cert. It is static and takes the root so a test can aim a second provider
     * at root/other.
     */
    private static AaaTlsCertificatePathProviderJKS paths(Path root) {
        return new AaaTlsCertificatePathProviderJKS() {
            public String getCACertPassword() { return "amazon"; }
            public String getCACertPath() { return root + "/var/state/aaatls/aaaca.jks"; }
            public String getCertAlias() { return "aaa_identity_cert"; }
            public String getCertPassword() { return "amazon"; }
            public String getCertPath() { return root + "/var/state/aaatls/aaaic.jks"; }
        };
    }

    /**
     * Runs one mutual-TLS exchange over loopback, with the server on a background thread, and
     * returns the application name in the server's leaf certificate as the client received it.
     * Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
     * connection.
     */
    private static String handshake(SSLContext server, SSLContext client) throws Exception {
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Demanding a client certificate makes both contexts' key and trust managers take part
            // in the handshake.
            listener.setNeedClientAuth(true);
            // A handshake failure also breaks the server side; that IOException is dropped here so
            // the failure is reported once, from the client side, as the caller's exception.
            Thread accept = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) listener.accept()) {
                    s.startHandshake();
                    // The client blocks on reading this byte, so the exchange is not over until
                    // the server has finished its side of the handshake as well.
                    s.getOutputStream().write(1);
                } catch (IOException ignored) {
                }
            });
            accept.start();
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                s.startHandshake();
                s.getInputStream().read();
                // Index 0 of the peer chain is the leaf, the server's own identity certificate.
                return new AAAIdentityCertificatePropertiesImpl((X509Certificate) s.getSession().getPeerCertificates()[0])
                        .getAAAApplicationName();
            } finally {
                // Joining in finally ensures the server thread has ended before the listener
                // closes, including when the client handshake throws.
                accept.join();
            }
        }
    }

    @Test
    void handshakeChecksTheTargetService() throws Exception {
        // One certificate for application Svc lists both Svc and SvcAlias as service names; server
        // and client contexts read the same stores.
        AaaAgent.provision(root, "Svc", List.of("Svc", "SvcAlias"), AaaAgent.newCa());
        SSLContext server = new AaaTlsSslContextFactory.Builder("Svc").withPathProvider(paths()).build();

        // SvcAlias is among the certificate's service names, so the handshake succeeds, and the
        // name returned is the application name Svc, not the alias.
        assertEquals("Svc", handshake(server, new AaaTlsSslContextFactory.Builder("SvcAlias").withPathProvider(paths()).build()));
        SSLContext wrong = new AaaTlsSslContextFactory.Builder("Other").withPathProvider(paths()).build();
        // Other is not listed, so the client's check of the server certificate aborts the
        // handshake.
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class, () -> handshake(server, wrong));
        assertTrue(e.getMessage().contains("expecting to talk to service 'Other'"), e.getMessage());
    }

    @Test
    void keyManagerReloadsANewerStore() throws Exception {
        // One CA signs both certificates, so the reloaded store still chains to the same trust
        // anchor.
        KeyStore.PrivateKeyEntry ca = AaaAgent.newCa();
        X509Certificate first = AaaAgent.provision(root, "Svc", List.of("Svc"), ca);
        X509ExtendedKeyManager keys = new AaaTlsKeyManager.Builder(paths()).withInterval(0).build();
        assertEquals(first, keys.getCertificateChain("aaa_identity_cert")[0]);

        X509Certificate second = AaaAgent.provision(root, "Svc", List.of("Svc"), ca);
        // Moving the modification time 5 seconds ahead makes the rewritten store compare as newer
        // than the first load even if both writes land on the same timestamp; the 1100 ms sleep
        // then lets more than a second pass before the next lookup.
        new File(paths().getCertPath()).setLastModified(System.currentTimeMillis() + 5000);
        Thread.sleep(1100);
        assertEquals(second, keys.getCertificateChain("aaa_identity_cert")[0]);
        // Each provisioning yields a distinct certificate, so the previous assertion could not
        // pass by returning the old one.
        assertNotEquals(first, second);

        // A second manager on another root must not change what the first returns, so the two keep
        // separate state.
        X509Certificate other = AaaAgent.provision(root.resolve("other"), "Other", List.of("Other"), ca);
        X509ExtendedKeyManager otherKeys = new AaaTlsKeyManager.Builder(paths(root.resolve("other"))).build();
        assertEquals(other, otherKeys.getCertificateChain("aaa_identity_cert")[0]);
        assertEquals(second, keys.getCertificateChain("aaa_identity_cert")[0]);
    }

    /** Prints the default key store path, for the runs below with their own environment. */
    public static void main(String[] args) {
        // No newline is printed, so the parent can compare the child's whole output with the
        // expected path exactly.
        System.out.print(new AaaTlsCertificatePathProviderJKSImpl().getCertPath());
    }

    /**
     * Runs main in a child JVM using the same java binary and class path, in the given working
     * directory, and returns what it prints. A running JVM cannot change its own environment
     * variables, so each variation needs its own process.
     */
    private static String defaultPath(File dir, Map<String, String> env) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), AaaTlsTest.class.getName()).directory(dir);
        // Variables inherited from the test runner are removed so each case sees only the root
        // settings passed in env.
        pb.environment().keySet().removeIf(k -> k.startsWith("APOLLO") || k.startsWith("AAA_TOD") || k.equals("aaa_env_root_type"));
        pb.environment().putAll(env);
        Process p = pb.start();
        // Standard output is read to the end before waiting, so the child cannot stall on a full
        // pipe while the parent waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void defaultStoresFollowTheEnvironmentRoot() throws Exception {
        // The user name is part of workspace-style roots, e.g. Pkg-<user>.
        String user = System.getProperty("user.name");
        String suffix = "/var/state/aaatls/aaaic.jks";
        File cwd = root.toFile();
        // With only APOLLO_STARTUP_ENVIRONMENT_ROOT set to /legacy, the root is that value itself:
        // /legacy/var/state/aaatls/aaaic.jks.
        assertEquals("/legacy" + suffix, defaultPath(cwd, Map.of("APOLLO_STARTUP_ENVIRONMENT_ROOT", "/legacy")));

        Files.createDirectories(root.resolve("env/Apollo"));
        // For root type APOLLO the manifest under APOLLO_ACTUAL_ENVIRONMENT_ROOT supplies alias
        // MyEnv, and the root becomes /apollo/env/MyEnv rather than the temporary directory.
        Files.writeString(root.resolve("env/Apollo/Manifest"), "environment:\n    environmentAlias = MyEnv\n");
        assertEquals("/apollo/env/MyEnv" + suffix, defaultPath(cwd,
                Map.of("aaa_env_root_type", "APOLLO", "APOLLO_ACTUAL_ENVIRONMENT_ROOT", root.resolve("env").toString())));

        // For root type WORKSPACE the child starts in ws/src/Pkg/lib; the packageInfo file marks
        // ws as the workspace, Pkg comes from the directory under src, and the store lands in
        // ws/AAA/Pkg-<user>. The expected value uses the real path of root, so a symlinked
        // temporary directory still matches.
        Files.createDirectories(root.resolve("ws/src/Pkg/lib"));
        Files.writeString(root.resolve("ws/packageInfo"), "");
        assertEquals(root.toRealPath() + "/ws/AAA/Pkg-" + user + suffix,
                defaultPath(root.resolve("ws/src/Pkg/lib").toFile(), Map.of("aaa_env_root_type", "WORKSPACE")));
        // With the two TOD variables and no root type, the root is /tod/AAA/TodPkg-<user>.
        assertEquals("/tod/AAA/TodPkg-" + user + suffix,
                defaultPath(cwd, Map.of("AAA_TOD_WORKSPACE_ROOT", "/tod", "AAA_TOD_WORKSPACE_PACKAGE", "TodPkg")));
    }

    @Test
    void rootTypeSettingInThisProcess() {
        // Here the root type comes from a system property of this JVM: exact uppercase APOLLO is
        // accepted and yields null in this process, while lowercase apollo is rejected as a
        // mismatch.
        try {
            System.setProperty("aaa_env_root_type", "APOLLO");
            assertNull(EnvironmentRootProviderUtils.getEnvRoot());
            System.setProperty("aaa_env_root_type", "apollo");
            RuntimeException e = assertThrows(RuntimeException.class, EnvironmentRootProviderUtils::getEnvRoot);
            assertTrue(e.getMessage().contains("aaa_env_root_type doesn't match"));
        } finally {
            // Cleared in finally so later tests in this JVM do not see the property.
            System.clearProperty("aaa_env_root_type");
        }
    }

    @Test
    void certificateIdentityProperties() throws Exception {
        // Builds PEM text from the certificate's DER bytes; the MIME encoder wraps lines at 76
        // characters, so fromPEMString has to accept a multi-line body.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(TlsTestUtil.sampleAAACert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        AAAIdentityCertificateProperties props = AAAIdentityCertificatePropertiesImpl.fromPEMString(pem);
        assertEquals(TlsTestUtil.expectedAppName, props.getAAAApplicationName());
        assertEquals(TlsTestUtil.expectedAAAId, props.getAAAIdentityId());
        assertEquals(SecurityDomain.Test, props.getAAASecurityDomain());
        assertEquals(SecurityRegion.CN, props.getAAASecurityRegion());
        assertEquals(TlsTestUtil.expectedEnvironmentName, props.getApolloEnvironmentName());
        assertEquals(ApolloStage.Gamma, props.getApolloEnvironmentStage());
        assertEquals(TlsTestUtil.expectedReadableAAAId, props.getReadableAAAIdentity());
        assertEquals(Set.copyOf(TlsTestUtil.expectedServiceNames), props.getServiceNames());

        // A certificate built from workspace properties yields the same identity id as the sample.
        X509Certificate workspace = TlsTestUtil.genAAACert(TlsTestUtil.getWorkspaceCertificateProperties());
        assertEquals(TlsTestUtil.expectedAAAId, new AAAIdentityCertificatePropertiesImpl(workspace).getAAAIdentityId());

        // sampleAHICert has no custom extension, so the properties constructor rejects it.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> new AAAIdentityCertificatePropertiesImpl(TlsTestUtil.sampleAHICert));
        assertTrue(missing.getMessage().startsWith("Certificate missing custom AAA extension"));
    }

    @Test
    void extensionTextIsValidated() {
        // The extension text is key=value pairs ended by ';', with service names joined by '&', so
        // a&b becomes [a, b]; for this AwsPrincipal identity the readable identity is the AaaId
        // value.
        AAACertificateExtension ext = new AAACertificateExtension.Builder()
                .withCertificateExtensionString("AaaId=id;IdentityType=AwsPrincipal;AppName=App;SecurityDomain=Prod;"
                        + "SecurityRegion=Global;ServiceNames=a&b;AmazonResourceName=arn:x;")
                .build();
        assertEquals(List.of("a", "b"), ext.getServiceNames());
        assertEquals("id", ext.getReadableAAAIdentity());
        // Encoding, parsing the encoding and encoding again gives the same string.
        assertEquals(ext.toEncodedString(), new AAACertificateExtension.Builder()
                .withCertificateExtensionString(ext.toEncodedString()).build().toEncodedString());

        List<String> failures = new ArrayList<>();
        // Each text breaks one rule: no AaaId, an unknown identity type, no IdentityType together
        // with unknown stage Omega, a workspace identity with no path, and an unknown security
        // domain. The third shows that the unknown stage is what gets reported there, and unknown
        // enum values surface as Enum.valueOf's standard "No enum constant" message.
        for (String text : new String[] {
                "IdentityType=ApolloEnvironment;AppName=A;SecurityDomain=Prod;SecurityRegion=CN;EnvironmentName=E;EnvironmentStage=Prod;",
                "AaaId=i;IdentityType=Robot;AppName=A;SecurityDomain=Prod;SecurityRegion=CN;",
                "AaaId=i;AppName=A;SecurityDomain=Prod;SecurityRegion=CN;EnvironmentName=E;EnvironmentStage=Omega;",
                "AaaId=i;IdentityType=Workspace;AppName=A;SecurityDomain=Prod;SecurityRegion=CN;Username=u;",
                "AaaId=i;IdentityType=AwsPrincipal;AppName=A;SecurityDomain=Nowhere;SecurityRegion=CN;AmazonResourceName=x;"}) {
            failures.add(assertThrows(IllegalArgumentException.class,
                    () -> new AAACertificateExtension.Builder().withCertificateExtensionString(text).build()).getMessage());
        }
        // The shared "cannot be null or empty" suffix is stripped so each entry compares only its
        // distinct part; messages without that suffix pass through unchanged.
        assertEquals(List.of("Identity Id", "Identity Type Robot is not valid",
                "No enum constant com.amazon.aaa.apollo.ApolloStage.Omega", "Path to Workspace",
                "No enum constant com.amazon.aaa.partitions.SecurityDomain.Nowhere"),
                failures.stream().map(m -> m.replace(" cannot be null or empty while constructing certificate context for given identity type.", "")).toList());
    }
}
