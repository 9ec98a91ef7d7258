/*
 * Test fixture that makes RSA certificates with Bouncy Castle, signed by their own key pair but
 * naming one of two CA distinguished names as issuer. The static block registers the BC provider,
 * resolves the local host, builds the readable identity and then generates one sample certificate
 * per CA. That order matters: signing asks for the "BC" provider by name, and the AAA extension
 * embeds expectedReadableAAAId. CertificateProperties is both input and output: genCert reads its
 * identity fields and writes back the issuer, modulus and exponent it used. Only AAA_CA
 * certificates carry the encoded extension.
 */
package com.amazon.aaa.internal.tls;

import com.amazon.aaa.apollo.ApolloStage;
import com.amazon.aaa.partitions.SecurityDomain;
import com.amazon.aaa.partitions.SecurityRegion;
import com.amazon.aaa.tls.internal.AAACertificateExtension;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class TlsTestUtil {
    private final static BouncyCastleProvider bc;
    public static final String AHI_CA =
            "C=US, ST=Washington, L=Seattle, O=Example, OU=Certificate Authority, " +
            "CN=SimpleCert Intermediate CA/emailAddress=ca-admin@example.com";
    public static final String AAA_CA =
            "C=US,ST=Washington,L=Seattle,O=Example.com,OU=AAA,CN=AAA Prod CA v1";


    public static final String expectedAppName = "AAAOpsTools";
    public static final String expectedEnvironmentName = expectedAppName + "/PEK";
    public static final ApolloStage expectedEnvironmentStage = ApolloStage.Gamma;
    public static final String expectedAAAId = "aaa.amzn1.foobar";
    public static final String expectedSubjectHostName = "user1.desktop.example";
    public static final String expectedIssuer = "AAA Prod CA v1";
    public static final SecurityRegion expectedSecurityRegion = SecurityRegion.CN;
    public static final SecurityDomain expectedSecurityDomain = SecurityDomain.Test;
    public static final List<String> expectedServiceNames = Arrays.asList(expectedAppName);
    public static final InetAddress expectedClientIpAddress;
    public static final String expectedReadableAAAId;
    public static final String expectedUsername = "jdoe";
    public static final String expectedPathToWorkspace = "/path/to/ws";
    public static final String expectedPackageName = "MyPkg";
    public static final String expectedToDEnvironmentName = "ToDWorker/PEK";
    public static final ApolloStage expectedToDEnvironmentStage = ApolloStage.Gamma;



    /**
     * Initialized before the static block runs, because static initializers run in textual order,
     * so genCert can use it during class setup.
     */
    private static final DERObjectIdentifier UNSTRUCTURED_NAME_OID = new DERObjectIdentifier("1.2.840.113549.1.9.2");

    // 30 days
    public static final long DEFAULT_CERT_LIFE_MILLIS = 30L * 24 * 60 * 60 * 1000;

    public static X509Certificate sampleAAACert;
    public static X509Certificate sampleAHICert;


    static {
        bc = new BouncyCastleProvider();
        Security.addProvider(bc);
        try {
            // A lookup failure is rethrown unchecked, which fails class initialization, so no
            // member of this class can then be used.
            expectedClientIpAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }

        expectedReadableAAAId = "ApolloEnv:" + expectedEnvironmentName + "/" + expectedEnvironmentStage;

        sampleAAACert = genCert(AAA_CA);
        sampleAHICert = genCert(AHI_CA);
    }

    /**
     * Each instance captures the current time, so validity runs from creation for 30 days. The
     * subject is always CN=user1.desktop.example. Calling genCert again with the same instance
     * overwrites issuer, modulus and exponent.
     */
    public static class CertificateProperties {
        // AAAIdentity properties
        public String appName = expectedAppName;
        public String environmentName = expectedEnvironmentName;
        public ApolloStage environmentStage = expectedEnvironmentStage;
        public String identityId = expectedAAAId;
        public String identityType = "ApolloEnvironment";

        public String username;
        public String pathToWorkspace;
        public String packageName;

        public String todEnvironmentName;
        public ApolloStage todEnvironmentStage;

        // Cert internals
        private final String subjectHostName = expectedSubjectHostName;
        public X509Principal issuer;
        public final X509Principal subject = new X509Principal("CN=" + subjectHostName);
        public final Date notAfter = new Date(System.currentTimeMillis() + DEFAULT_CERT_LIFE_MILLIS);
        public final Date notBefore = new Date();
        public BigInteger modulus;
        public BigInteger exponent;
    }

    public static X509Certificate genAAACert(CertificateProperties cp) {
        return genCert(cp, AAA_CA);
    }

    public static String genAAACertificateExtensionString(CertificateProperties cp) {
        // Readable identity, security domain, region and service names always take the expected constants,
        // whatever cp holds; a null stage is passed on as null instead of throwing.
        return new AAACertificateExtension.Builder()
                .withEnvironmentName(cp.environmentName)
                .withEnvironmentStage(nullSafe(() -> cp.environmentStage.name()))
                .withIdentityId(cp.identityId)
                .withAppName(cp.appName)
                .withReadableIdentity(expectedReadableAAAId)
                .withSecurityDomain(expectedSecurityDomain.name())
                .withSecurityRegion(expectedSecurityRegion.name())
                .withServiceNames(expectedServiceNames)
                .withIdentityType(cp.identityType)
                .withUsername(cp.username)
                .withPathToWorkspace(cp.pathToWorkspace)
                .withPackageName(cp.packageName)
                .withTodEnvironmentName(cp.todEnvironmentName)
                .withTodEnvironmentStage(nullSafe(() -> cp.todEnvironmentStage.name()))
                .build()
                .toEncodedString();
    }

    public static X509Certificate genAHICert(CertificateProperties cp) {
        return genCert(cp, AHI_CA);
    }

    /**
     * Every call generates a fresh 1024-bit pair and uses serial 1. Any exception, checked or
     * unchecked, is rethrown wrapped in RuntimeException.
     */
    public static X509Certificate genCert(CertificateProperties cp, String CA) {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(1024);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            cp.issuer = new X509Principal(CA);


            PublicKey publicKey = keyPair.getPublic();
            // The generator was created for RSA, so its public key is an RSAPublicKey; copying the
            // modulus and exponent into cp lets tests compare them with the certificate's key.
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            cp.modulus = rsaPublicKey.getModulus();
            cp.exponent = rsaPublicKey.getPublicExponent();

            X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
            certGenerator.setSerialNumber(BigInteger.ONE);
            certGenerator.setIssuerDN(cp.issuer);
            certGenerator.setNotBefore(cp.notBefore);
            certGenerator.setNotAfter(cp.notAfter);
            certGenerator.setSubjectDN(cp.subject);
            certGenerator.setPublicKey(keyPair.getPublic());
            certGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");

            // The match is by string equality, so AHI_CA certificates, or any other CA string, get
            // no extension.
            if (AAA_CA.equals(CA)) {
                String encodedStr = genAAACertificateExtensionString(cp);
                DERUTF8String encodedExtension = new DERUTF8String(encodedStr);
                certGenerator.addExtension(UNSTRUCTURED_NAME_OID, false, encodedExtension);
            }

            // The "BC" provider name resolves only because the static block registered the
            // provider.
            return certGenerator.generate(keyPair.getPrivate(), "BC");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static X509Certificate genCert(String CA) {
        // String switch compares with equals, and both labels are constant expressions. A null CA
        // throws NullPointerException before any case is tested.
        switch(CA) {
            case AAA_CA:
                return genAAACert(new CertificateProperties());
            case AHI_CA:
                return genAHICert(new CertificateProperties());
            default:
                throw new IllegalArgumentException(String.format("CA = '%s' not supported", CA));
        }
    }

    /**
     * Clears the Apollo environment name and stage, so the extension carries ToD and package
     * fields instead. Username and workspace path stay null. The readable identity, domain, region
     * and service names remain the expected constants.
     */
    public static CertificateProperties getToDWorkspaceCertificateProperties() {
        CertificateProperties cp = new CertificateProperties();
        cp.environmentName = null;
        cp.environmentStage = null;

        cp.identityType = "ToDWorkspace";
        cp.packageName = "mypackage";
        cp.todEnvironmentName = "TODWorker";
        cp.todEnvironmentStage = ApolloStage.Gamma;

        return cp;
    }

    /**
     * Package name and ToD fields stay null, so only the workspace-specific fields differ from the
     * defaults. The environment name and stage are cleared here, as in the ToD variant.
     */
    public static CertificateProperties getWorkspaceCertificateProperties() {
        CertificateProperties cp = new CertificateProperties();
        cp.environmentName = null;
        cp.environmentStage = null;

        cp.identityType = "Workspace";
        cp.username = "jdoe";
        cp.pathToWorkspace = "/path/to/workspace";

        return cp;
    }

    private static void addOptionalField(List<String> fields, String key, String value) {
        if (value != null) {
            fields.add(String.format("%s=%s", key, value));
        }
    }

    /**
     * Turns any NullPointerException raised inside the supplier into a null result. For example, a
     * null todEnvironmentStage makes .name() throw, and the builder then receives null.
     */
    private static <T> T nullSafe(Supplier<T> s) {
        try {
            return s.get();
        } catch (NullPointerException e) {
            return null;
        }
    }
}
