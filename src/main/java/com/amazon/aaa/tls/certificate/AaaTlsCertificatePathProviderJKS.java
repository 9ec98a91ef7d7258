package com.amazon.aaa.tls.certificate;

/**
 * Provides the paths and passwords of the keystore and truststore holding the AAA certificates.
 *
 */
public interface AaaTlsCertificatePathProviderJKS {

    public String getCACertPassword();

    /**
     * Truststore path; getCertPath() is the keystore with the client key.
     */
    public String getCACertPath();

    public String getCertAlias();

    public String getCertPassword();

    public String getCertPath();

}
