/*
 * Lists the credential providers the tool accepts, with a converter that JCommander can use to
 * turn an option string into one of them.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool.utils;

import com.beust.jcommander.converters.EnumConverter;

/**
 * Enumeration representing credential providers.
 */
public enum CredentialProvider {

    ODIN,

    AAATLS,

    TURTLE;

    public static class CredentialProviderConverter extends EnumConverter<CredentialProvider> {

        public CredentialProviderConverter() {
            super("CredentialProvider", CredentialProvider.class);
        }
    }
}
