package com.amazon.aaa.tls.certificate;

import com.amazon.aaa.apollo.ApolloStage;
import com.amazon.aaa.partitions.SecurityDomain;
import com.amazon.aaa.partitions.SecurityRegion;

import java.util.Set;

/**
 * Provides the (AAA buisness) properties of a given AAA x509 certificate.
 *
 */
public interface AAAIdentityCertificateProperties {

    /**
     * @return the AAA Application Name for which the certificate was issued
     */
    public String getAAAApplicationName();

    /**
     * @return the AAA identity that was uniquely assigned to the certificate owner
     */
    public String getAAAIdentityId();

    /**
     * @return the security domain that the certificate was issued for
     */
    public SecurityDomain getAAASecurityDomain();

    /**
     * @return the security region that the certificate was issued in
     */
    public SecurityRegion getAAASecurityRegion();

    /**
     * @return the name of Apollo environment for
     *     {@link AAAIdentityCertificateProperties#getAAAApplicationName()} for which the certificate
     *     was issued
     */
    public String getApolloEnvironmentName();

    /**
     * @return the name of Apollo stage within
     *     {@link AAAIdentityCertificateProperties#getApolloEnvironmentName()} for the Application
     *     for which the certificate was issued
     */
    public ApolloStage getApolloEnvironmentStage();

    /**
     * @return A human-readable depiction of the identity to which this certificate applies
     */
    public String getReadableAAAIdentity();

    /**
     * @return A set of Strings that are the service names that this AAA Identity represents, allows
     *     you to know which services the identity has authority to
     */
    public Set<String> getServiceNames();
}
