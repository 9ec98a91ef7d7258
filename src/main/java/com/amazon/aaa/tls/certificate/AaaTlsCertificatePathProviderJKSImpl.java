/*
 * Supplies fixed keystore and truststore locations for AAA TLS by resolving an environment root
 * once, when the class loads, and appending fixed suffixes to it. The static initializer calls
 * initialize to choose between the legacy environment variable and EnvironmentRootProviderUtils,
 * then stores both paths. Every instance, including those from the Builder, returns the same
 * class-wide paths, alias and password.
 */
package com.amazon.aaa.tls.certificate;

import com.amazon.aaa.environmentroot.EnvironmentRootProviderUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for the {@link AaaTlsCertificatePathProviderJKS}. Instances are created using the
 * builder.
 */
public final class AaaTlsCertificatePathProviderJKSImpl implements AaaTlsCertificatePathProviderJKS {
    public static class Builder {
        public AaaTlsCertificatePathProviderJKS build() {
            return new AaaTlsCertificatePathProviderJKSImpl();
        }
    }

    /**
     * Legacy environment root variable.
     */
    private static final String APOLLO_STARTUP_ENVIRONMENT_ROOT = "APOLLO_STARTUP_ENVIRONMENT_ROOT";

    private static final String CLIENT_ALIAS = "aaa_identity_cert";
    private static final String KEY_STORE_SUFFIX = "/var/state/aaatls/aaaic.jks";
    private static final String PASSWORD = "amazon";
    private static final String TRUST_STORE_SUFFIX = "/var/state/aaatls/aaaca.jks";
    private static final String envRoot;
    private static final String keyStorePath;
    private static final String trustStorePath;
    private static final Log LOG = LogFactory.getLog(AaaTlsCertificatePathProviderJKSImpl.class);


    static {
        // Runs after LOG is set, because static initializers execute in textual order; moving this
        // block above the LOG declaration would leave LOG null when initialize warns.
        envRoot = initialize();
        trustStorePath = envRoot + TRUST_STORE_SUFFIX;
        keyStorePath = envRoot + KEY_STORE_SUFFIX;
    }

    // Called once from the static initializer.
    static String initialize() {
        // The legacy variable takes precedence over the provided environment root when set
        String rootLegacy = System.getenv(APOLLO_STARTUP_ENVIRONMENT_ROOT);
        String rootNew = EnvironmentRootProviderUtils.getEnvRoot();

        // With no legacy variable the provided root is used as is.
        if (rootLegacy == null) {
            return rootNew;
        }
        // Example: legacy /a and provided /b returns /a with a warning; if both are /a it returns
        // /a silently.
        if (!rootLegacy.equals(rootNew)) {
            LOG.warn("You are currently using the legacy APOLLO_STARTUP_ENVIRONMENT_ROOT variable."
                    + " It is better to change to use APOLLO_ACTUAL_ENVIRONMENT_ROOT variable "
                    + "or unset APOLLO_STARTUP_ENVIRONMENT_ROOT"
                    + " for using AAA-TLS in brazil workspace and TodWorkspace.");
        }
        return rootLegacy;
    }

    @Override
    public String getCACertPassword() {
        // The same password serves both the truststore and the keystore.
        return PASSWORD;
    }

    @Override
    public String getCACertPath() {
        return trustStorePath;
    }

    @Override
    public String getCertAlias() {
        return CLIENT_ALIAS;
    }

    @Override
    public String getCertPassword() {
        return PASSWORD;
    }

    @Override
    public String getCertPath() {
        return keyStorePath;
    }
}
