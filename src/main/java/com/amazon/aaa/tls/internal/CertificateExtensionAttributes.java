package com.amazon.aaa.tls.internal;

/**
 * The attributes of the AAA certificate extension, written as {@code <name>=<value>;}.
 */
public enum CertificateExtensionAttributes {
    AaaId, IdentityType, AppName, ReadableIdentity, SecurityDomain, SecurityRegion, ServiceNames,
    EnvironmentName, EnvironmentStage, Username, PathToWorkspace, PackageName, ToDEnvironmentName,
    ToDEnvironmentStage, AmazonResourceName;

    /**
     * The attribute's name in the encoded extension.
     */
    public String toName() {
        return name();
    }
}
