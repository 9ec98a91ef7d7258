/*
 * Turns PEM text into an X509Certificate through the platform's X.509 CertificateFactory.
 */
package com.amazon.aaa.tls.internal;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Certificate parsing.
 */
public final class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * Parses one PEM-encoded X.509 certificate.
     */
    public static X509Certificate generateX509Certificate(String pem) throws CertificateException {
        // PEM is ASCII text, so US-ASCII bytes suffice; when the text holds several certificates,
        // only the first is read.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
}
