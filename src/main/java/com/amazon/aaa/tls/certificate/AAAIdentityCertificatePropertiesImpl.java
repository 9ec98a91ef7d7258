/*
 * Wraps an X509 certificate as AAAIdentityCertificateProperties by pulling the decoded AAA
 * extension string out of it, parsing that string through AAACertificateExtension.Builder into a
 * validated AAACertificateExtension, and answering every getter from that one object. All the work
 * happens in construction, which throws if the extension is absent or fails validation, so a built
 * instance always holds its extension. The only state it adds is a read-only copy of the service
 * names.
 */
package com.amazon.aaa.tls.certificate;

import com.amazon.aaa.apollo.ApolloStage;
import com.amazon.aaa.partitions.SecurityDomain;
import com.amazon.aaa.partitions.SecurityRegion;
import com.amazon.aaa.tls.internal.AAACertificateExtension;
import com.amazon.aaa.tls.internal.CertificateExtensionTransformer;
import com.amazon.aaa.tls.internal.CertificateUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AAAIdentityCertificatePropertiesImpl implements AAAIdentityCertificateProperties {

    private final AAACertificateExtension certificateExtension;

    /**
     * Copied from the extension's list into a HashSet, so duplicate names collapse to one and list
     * order is lost; wrapped read-only, so mutating it through getServiceNames throws
     * UnsupportedOperationException.
     */
    private final Set<String> serviceNames;

    /**
     * Converts a PEM encoded string certificate into a AAAIdentityCertificateProperties
     */
    public static AAAIdentityCertificatePropertiesImpl fromPEMString(String pemCertificate)
            throws CertificateException {
        // A CertificateException from CertificateUtil propagates unchanged; a certificate that
        // parses but lacks a usable AAA extension fails in the constructor with
        // IllegalArgumentException.
        return new AAAIdentityCertificatePropertiesImpl(CertificateUtil.generateX509Certificate(pemCertificate));
    }

    public AAAIdentityCertificatePropertiesImpl(X509Certificate x509Cert) {
        CertificateExtensionTransformer certificateTransformer = new CertificateExtensionTransformer();
        String decodedExtension = certificateTransformer.getDecodedAAAExtension(x509Cert);
        // Null and empty are both rejected before parsing; the message carries the issuer and
        // subject names so the offending certificate can be identified.
        if (decodedExtension == null || decodedExtension.isEmpty()) {
            String message = String.format(
                    "Certificate missing custom AAA extension. Actual certificate Issuer: [%s], and subject: [%s]",
                    x509Cert.getIssuerX500Principal().getName(), x509Cert.getSubjectX500Principal().getName());
            throw new IllegalArgumentException(message);
        }
        // Builder parsing and AAACertificateExtension validation can also throw
        // IllegalArgumentException here, for example when the identity id or security region is
        // missing from the extension.
        this.certificateExtension = new AAACertificateExtension.Builder()
                .withCertificateExtensionString(decodedExtension).build();
        this.serviceNames = Collections.unmodifiableSet(new HashSet<>(certificateExtension.getServiceNames()));
    }

    @Override
    public String getAAAApplicationName() {
        return certificateExtension.getAppName();
    }

    @Override
    public String getAAAIdentityId() {
        return certificateExtension.getIdentityId();
    }

    @Override
    public SecurityDomain getAAASecurityDomain() {
        return certificateExtension.getSecurityDomain();
    }

    @Override
    public SecurityRegion getAAASecurityRegion() {
        return certificateExtension.getSecurityRegion();
    }

    @Override
    public String getApolloEnvironmentName() {
        return certificateExtension.getEnvironmentName();
    }

    @Override
    public ApolloStage getApolloEnvironmentStage() {
        return certificateExtension.getEnvironmentStage();
    }

    @Override
    public String getReadableAAAIdentity() {
        return certificateExtension.getReadableAAAIdentity();
    }

    @Override
    public Set<String> getServiceNames() {
        return this.serviceNames;
    }
}
