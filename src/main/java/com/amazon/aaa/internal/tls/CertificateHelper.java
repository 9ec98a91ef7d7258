/*
 * Builds and signs X.509 v3 certificates with Bouncy Castle. getKeyPair makes a 4096-bit RSA pair
 * and createSimpleCertificateBuilder binds its public key into a builder with fixed issuer and
 * subject names, a random serial and a seven-day validity that starts now.
 * addDnsNamesAsSansInCertBuilder can then add DNS subject alternative names. createCertificate
 * signs last, with the private key of whichever pair it is given. Extensions must be added before
 * createCertificate, because signing builds the certificate from the builder's state at that
 * moment.
 */
package com.amazon.aaa.internal.tls;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertificateHelper {

    /**
     * These names fill the distinguished names; the organization appears in both issuer and
     * subject, but the CN values differ, so issuer and subject never match even when one pair both
     * carries and signs the certificate.
     */
    private final String AMAZON_COM = "Example.com";
    private final String TEST_HOSTNAME = "test.desktop.example";
    private final String CERTIFICATE_AUTHORITY = "Certificate Authority";
    private final String CA_NAME = "Some Official CA";

    public X509Certificate createCertificate(KeyPair keyPair, X509v3CertificateBuilder certificateBuilder)
        throws OperatorCreationException, CertificateException {
        // Passing the same pair used for the builder yields a certificate signed by its own key; a
        // different pair yields one whose signature does not verify against its embedded public
        // key.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(keyPair.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(certificateBuilder.build(contentSigner));
    }

    public X509v3CertificateBuilder createSimpleCertificateBuilder(KeyPair keyPair)
        throws CertificateException, OperatorCreationException, IOException {
        X500NameBuilder issuer = new X500NameBuilder(BCStyle.INSTANCE);
        issuer.addRDN(BCStyle.OU, CERTIFICATE_AUTHORITY);
        issuer.addRDN(BCStyle.O, AMAZON_COM);
        issuer.addRDN(BCStyle.CN, CA_NAME);

        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        subject.addRDN(BCStyle.O, AMAZON_COM);
        subject.addRDN(BCStyle.CN, TEST_HOSTNAME);

        Date notBefore = new Date(System.currentTimeMillis());
        // Calendar arithmetic gives the same clock time seven calendar days later, rolling into
        // the next month or year when needed.
        Date notAfter = addDaysToDate(7, notBefore);

        SecureRandom random = new SecureRandom();
        // 128 random bits give a non-negative serial in the range 0 to 2^128 - 1, so two
        // certificates getting the same serial is unlikely but not ruled out.
        BigInteger serialNumber = new BigInteger(128, random);

        return new JcaX509v3CertificateBuilder(
            issuer.build(), serialNumber, notBefore, notAfter, subject.build(), keyPair.getPublic());
    }

    public void addDnsNamesAsSansInCertBuilder(X509v3CertificateBuilder certBuilder, List<String> subjAltNames)
        throws CertIOException {

        // Add DNS name SANs
        GeneralName[] genNames = new GeneralName[subjAltNames.size()];
        for (int i = 0; i < subjAltNames.size(); i++) {
            // Each list entry becomes one dNSName in list order; entries are taken as given, with
            // no syntax check here.
            genNames[i] = new GeneralName(GeneralName.dNSName, new DERIA5String(subjAltNames.get(i)));
        }

        // Marked non-critical, so verifiers that ignore the extension still accept the
        // certificate.
        certBuilder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(genNames));
    }

    public KeyPair getKeyPair() throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        // A fresh SecureRandom seeds each call, so every call yields a new pair; 4096-bit
        // generation can take noticeable time.
        keyPairGenerator.initialize(4096, random);
        return keyPairGenerator.generateKeyPair();
    }

    private Date addDaysToDate(int days, Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Adding to DAY_OF_MONTH carries over month ends, and it works in the default time zone.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

}
