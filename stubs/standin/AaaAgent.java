// Stand-in for the AAA agent, which normally provisions a host's AAA-TLS identity (an outside
// program that can't be had here): it issues an identity certificate carrying the AAA extension
// from a local CA and writes the two stores AaaTls reads, <root>/var/state/aaatls/aaaic.jks and
// aaaca.jks, using the project's own CertificateHelper and AAACertificateExtension.
package standin;

import com.amazon.aaa.internal.tls.CertificateHelper;
import com.amazon.aaa.tls.internal.AAACertificateExtension;

import java.io.InputStream;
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
 * Usage: {@code AaaAgent <ca.jks> <root> <appName> [serviceName...]}; the CA store is made on
 * first use and signs every identity after it. The service names default to the app name.
 */
public class AaaAgent {

    public static final String PASSWORD = "amazon";
    public static final String IDENTITY_ALIAS = "aaa_identity_cert";
    private static final String CA_ALIAS = "ca";
    /** The issuer that CertificateHelper writes into the certificates it builds. */
    private static final X500Name CA_NAME =
            new X500Name("OU=Certificate Authority,O=Example.com,CN=Some Official CA");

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

    /** The CA kept in a store, made there first when the store does not exist. */
    public static KeyStore.PrivateKeyEntry loadOrCreateCa(Path caStore) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        if (Files.exists(caStore)) {
            try (InputStream in = Files.newInputStream(caStore)) {
                store.load(in, PASSWORD.toCharArray());
            }
            return (KeyStore.PrivateKeyEntry) store.getEntry(CA_ALIAS, new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
        }
        KeyStore.PrivateKeyEntry ca = newCa();
        store.load(null, null);
        store.setEntry(CA_ALIAS, ca, new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
        save(store, caStore);
        return ca;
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
        CertificateHelper helper = new CertificateHelper();
        KeyPair identity = keyPair();
        X509v3CertificateBuilder builder = helper.createSimpleCertificateBuilder(identity);
        builder.addExtension(new ASN1ObjectIdentifier("1.2.840.113549.1.9.2"), false, new DERUTF8String(extension));
        X509Certificate cert = helper.createCertificate(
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
        KeyStore.PrivateKeyEntry ca = loadOrCreateCa(Paths.get(args[0]));
        List<String> services = args.length > 3 ? Arrays.asList(args).subList(3, args.length) : List.of(args[2]);
        provision(Paths.get(args[1]), args[2], services, ca);
        System.out.println("AAA identity for " + args[2] + " (services " + services + ") written under "
                + Paths.get(args[1]).resolve("var/state/aaatls"));
    }
}
