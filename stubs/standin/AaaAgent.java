// Stand-in for the AAA agent, which normally provisions a host's AAA-TLS identity (an outside
// program that can't be had here): it issues an identity certificate carrying the AAA extension
// from a CA (the stand-in CA of standin/localhost.jks when run as a program) and writes the two
// stores AaaTls reads, <root>/var/state/aaatls/aaaic.jks and aaaca.jks, using the project's own
// CertificateHelper and AAACertificateExtension.
package standin;

import com.amazon.aaa.internal.tls.CertificateHelper;
import com.amazon.aaa.tls.internal.AAACertificateExtension;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

/**
 * Usage: {@code AaaAgent <root> <appName> [serviceName...]}; the service names default to the app
 * name. The identity is signed by the stand-in CA, which the stand-in servers trust.
 */
public class AaaAgent {

    public static final String PASSWORD = "amazon";
    public static final String IDENTITY_ALIAS = "aaa_identity_cert";
    private static final String CA_ALIAS = "ca";
    private static final X500Name CA_NAME = new X500Name("CN=AAA Stand-in CA,O=Example");

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A new CA: its key and self-signed certificate. */
    public static KeyStore.PrivateKeyEntry newCa() throws Exception {
        KeyPair ca = keyPair();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 365L * 86_400_000),
                CA_NAME, ca.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        X509Certificate cert = new CertificateHelper().createCertificate(ca, builder);
        return new KeyStore.PrivateKeyEntry(ca.getPrivate(), new Certificate[] {cert});
    }

    /** Issues an identity for the app, naming the services, and writes both stores under the root. */
    public static X509Certificate provision(Path root, String appName, List<String> serviceNames,
                                            KeyStore.PrivateKeyEntry ca) throws Exception {
        String extension = new AAACertificateExtension.Builder()
                .withIdentityId("aaa.local." + appName)
                .withIdentityType("ApolloEnvironment")
                .withAppName(appName)
                .withEnvironmentName(appName)
                .withEnvironmentStage("Gamma")
                .withSecurityDomain("Test")
                .withSecurityRegion("Global")
                .withServiceNames(serviceNames)
                .build()
                .toEncodedString();
        KeyPair identity = keyPair();
        X509Certificate caCert = (X509Certificate) ca.getCertificate();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 30L * 86_400_000),
                new X500Name("CN=" + appName + ",O=Example"), identity.getPublic());
        builder.addExtension(new ASN1ObjectIdentifier("1.2.840.113549.1.9.2"), false, new DERUTF8String(extension));
        X509Certificate cert = new CertificateHelper().createCertificate(
                new KeyPair(ca.getCertificate().getPublicKey(), ca.getPrivateKey()), builder);

        Path dir = root.resolve("var/state/aaatls");
        Files.createDirectories(dir);
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(null, null);
        keys.setKeyEntry(IDENTITY_ALIAS, identity.getPrivate(), PASSWORD.toCharArray(),
                new Certificate[] {cert, ca.getCertificate()});
        save(keys, dir.resolve("aaaic.jks"));
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry(CA_ALIAS, ca.getCertificate());
        save(trust, dir.resolve("aaaca.jks"));
        return cert;
    }

    private static void save(KeyStore store, Path file) throws Exception {
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore.PrivateKeyEntry ca = (KeyStore.PrivateKeyEntry) AuthServer.keyStore()
                .getEntry("ca", new KeyStore.PasswordProtection(AuthServer.PASSWORD.toCharArray()));
        List<String> services = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of(args[1]);
        provision(Paths.get(args[0]), args[1], services, ca);
        System.out.println("AAA identity for " + args[1] + " (services " + services + ") written under "
                + Paths.get(args[0]).resolve("var/state/aaatls"));
    }
}
