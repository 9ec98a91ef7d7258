/*
 * Holds the fields of the AAA extension carried by an AAA-TLS certificate, built either field by
 * field or from a decoded extension string through the Builder, whose
 * withCertificateExtensionString hands parsing to CertificateExtensionTransformer and maps the
 * result onto builder fields. The private constructor copies every value, defaults the identity
 * type to ApolloEnvironment and validates, so an instance exists only if the common fields and the
 * fields its type needs are present. toEncodedString writes the fields back as name=value; pairs,
 * with service names joined by the ampersand delimiter and split again by
 * decodeServiceNamesIntoList. Only serviceNames can change after construction.
 */
package com.amazon.aaa.tls.internal;

import com.amazon.aaa.apollo.ApolloStage;
import com.amazon.aaa.partitions.SecurityDomain;
import com.amazon.aaa.partitions.SecurityRegion;
import com.amazon.aaa.tls.internal.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class provides a data model for the context attached as a custom AAA extension to an issued
 * AAA-TLS certificate. Each identity type requires a different piece of information about the
 * application to be populated into this context.
 *
 * This class can be constructed using a builder - {@link AAACertificateExtension.Builder} , and
 * used to obtain values for certain attributes of the extension. The entire context can also be
 * converted to encoded string by calling {@link AAACertificateExtension#toEncodedString()}.
 *
 */
public class AAACertificateExtension {
    /**
     * Used as a String.split regex on decode; an ampersand has no special regex meaning, but a
     * service name containing one would come back as two names.
     */
    public static final String DELIMITER_FOR_LIST_ITEMS = "&";
    private static final String INVALID_COMMON_MSG = " cannot be null or "
            + "empty while constructing certificate context for given identity type.";

    /**
     * Identity types are matched by comparing the type string with these constants' names,
     * case-sensitively, so any other spelling, such as a lowercase workspace, fails validation.
     */
    private enum ApplicationEntityType {
        ApolloEnvironment, ToDWorkspace, Workspace, AwsPrincipal;
    }

    /**
     * A builder to instantiate objects of AAACertificateExtension. The constructed object validates
     * the attributes required for the AAA entity type being constructed.
     */
    public static class Builder {
        private String identityId;
        private String appName;

        private String identityType;

        private SecurityDomain securityDomain;

        private SecurityRegion securityRegion;
        /**
         * Starts as an empty list, so an extension built without service names has an empty list
         * rather than null; withServiceNames and withCertificateExtensionString replace this
         * reference.
         */
        private List<String> serviceNames = new ArrayList<>();

        private String readableIdentity;

        // Only needed for ApolloEnvironment AAA Identity Type
        private String environmentName;
        private ApolloStage environmentStage;
        // Only needed for AwsPrincipal AAA Identity Type
        private String amazonResourceName;
        // Only needed for Workspace AAA Identity Type
        private String pathToWorkspace;
        private String username;

        // Only needed for ToD Workspace AAA Entity Type
        private String packageName;
        private String todEnvironmentName;
        private ApolloStage todEnvironmentStage;

        /**
         * Validation runs inside the constructor, so build throws IllegalArgumentException instead
         * of returning an incomplete extension.
         */
        public AAACertificateExtension build() {
            return new AAACertificateExtension(amazonResourceName, appName, environmentName, environmentStage,
                    identityId, identityType, packageName, pathToWorkspace, readableIdentity, securityDomain,
                    securityRegion, serviceNames, todEnvironmentName, todEnvironmentStage, username);
        }

        public Builder withAmazonResourceName(String amazonResourceName) {
            this.amazonResourceName = amazonResourceName;
            return this;
        }

        public Builder withAppName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * Overwrites every field except serviceNames with the parsed value, so an attribute absent
         * from the string resets that field to null even if a setter ran earlier; call setters
         * afterwards to override parsed values.
         */
        public Builder withCertificateExtensionString(String decodedAAAExtension) {
            Map<CertificateExtensionAttributes, String> attributeMap = new CertificateExtensionTransformer()
                    .parseDecodedAAAExtension(decodedAAAExtension);
            this.amazonResourceName = attributeMap.get(CertificateExtensionAttributes.AmazonResourceName);
            this.appName = attributeMap.get(CertificateExtensionAttributes.AppName);
            this.environmentName = attributeMap.get(CertificateExtensionAttributes.EnvironmentName);
            // Enum.valueOf throws NullPointerException when the attribute is absent and
            // IllegalArgumentException for a name matching no constant; the call is wrapped in
            // ExceptionUtil.npe2null, as are the other enum conversions below.
            this.environmentStage = ExceptionUtil.npe2null(() -> ApolloStage.valueOf(attributeMap.get(CertificateExtensionAttributes.EnvironmentStage)));
            this.identityId = attributeMap.get(CertificateExtensionAttributes.AaaId);
            this.identityType = attributeMap.get(CertificateExtensionAttributes.IdentityType);
            this.packageName = attributeMap.get(CertificateExtensionAttributes.PackageName);
            this.pathToWorkspace = attributeMap.get(CertificateExtensionAttributes.PathToWorkspace);
            this.readableIdentity = attributeMap.get(CertificateExtensionAttributes.ReadableIdentity);
            this.securityDomain = ExceptionUtil.npe2null(() -> SecurityDomain.valueOf(attributeMap.get(CertificateExtensionAttributes.SecurityDomain)));
            this.securityRegion = ExceptionUtil.npe2null(() -> SecurityRegion.valueOf(attributeMap.get(CertificateExtensionAttributes.SecurityRegion)));
            // Service names change only when the attribute is present; otherwise the earlier list,
            // empty by default, is kept.
            if (attributeMap.containsKey(CertificateExtensionAttributes.ServiceNames)) {
                String encodedServiceNames = attributeMap.get(CertificateExtensionAttributes.ServiceNames);
                this.serviceNames = AAACertificateExtension.decodeServiceNamesIntoList(encodedServiceNames);
            }
            this.todEnvironmentName = attributeMap.get(CertificateExtensionAttributes.ToDEnvironmentName);
            this.todEnvironmentStage = ExceptionUtil.npe2null(() -> ApolloStage.valueOf(attributeMap.get(CertificateExtensionAttributes.ToDEnvironmentStage)));
            this.username = attributeMap.get(CertificateExtensionAttributes.Username);
            return this;
        }

        /*
         * Only needed for ApolloEnvironment AAA Identity Type
         */
        public Builder withEnvironmentName(String environmentName) {
            this.environmentName = environmentName;
            return this;
        }

        /*
         * Only needed for ApolloEnvironment AAA Identity Type
         */
        public Builder withEnvironmentStage(ApolloStage environmentStage) {
            this.environmentStage = environmentStage;
            return this;
        }

        /*
         * Only needed for ApolloEnvironment AAA Identity Type. This
         * is to be used if you have the string name of the environment stage
         * and NOT the enum. Useful if you are parsing encoded data. Would throw
         * exception if value is invalid enum string - intended behavior as needs
         * to be consistent with {@link withEnvironmentStage(ApolloStage
         * environmentStage)}
         */
        public Builder withEnvironmentStage(String environmentStage) {
            // A stage name that matches no ApolloStage constant exactly, including by case, makes
            // valueOf throw IllegalArgumentException.
            this.environmentStage = ExceptionUtil.npe2null(() -> ApolloStage.valueOf(environmentStage));
            return this;
        }

        public Builder withIdentityId(String identityId) {
            this.identityId = identityId;
            return this;
        }

        public Builder withIdentityType(String identityType) {
            this.identityType = identityType;
            return this;
        }

        public Builder withPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        /*
         * Only needed for Workspace AAA Identity Type
         */
        public Builder withPathToWorkspace(String pathToWorkspace) {
            this.pathToWorkspace = pathToWorkspace;
            return this;
        }

        public Builder withReadableIdentity(String readableIdentity) {
            this.readableIdentity = readableIdentity;
            return this;
        }

        public Builder withSecurityDomain(SecurityDomain securityDomain) {
            this.securityDomain = securityDomain;
            return this;
        }

        public Builder withSecurityDomain(String securityDomain) {
            // Same conversion as the stage overload: the name must match a SecurityDomain constant
            // exactly.
            this.securityDomain = ExceptionUtil.npe2null(() -> SecurityDomain.valueOf(securityDomain));
            return this;
        }

        public Builder withSecurityRegion(SecurityRegion securityRegion) {
            this.securityRegion = securityRegion;
            return this;
        }

        public Builder withSecurityRegion(String securityRegion) {
            this.securityRegion = ExceptionUtil.npe2null(() -> SecurityRegion.valueOf(securityRegion));
            return this;
        }

        /**
         * Stores the caller's list itself, and the constructor keeps that same reference, so later
         * changes to that list show up in the built extension.
         */
        public Builder withServiceNames(List<String> serviceNames) {
            this.serviceNames = serviceNames;
            return this;
        }

        /*
         * Only needed for ToD Workspace AAA Entity Type
         */
        public Builder withTodEnvironmentName(String todEnvironmentName) {
            this.todEnvironmentName = todEnvironmentName;
            return this;
        }

        public Builder withTodEnvironmentStage(ApolloStage todEnvironmentStage) {
            this.todEnvironmentStage = todEnvironmentStage;
            return this;
        }

        public Builder withTodEnvironmentStage(String todEnvironmentStage) {
            this.todEnvironmentStage = ExceptionUtil.npe2null(() -> ApolloStage.valueOf(todEnvironmentStage));
            return this;
        }

        /*
         * Only needed for Workspace AAA Identity Type
         */
        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

    }

    /**
     * Utility method to split encodedServiceNames by the DELIMITER_FOR_LIST_ITEMS into a List<String>
     */
    static List<String> decodeServiceNamesIntoList(String encodedServiceNames) {
        // String.split drops trailing empty strings, so a&b& gives [a, b], while an empty input
        // gives a single empty name; the list from Arrays.asList is fixed-size, so adding or
        // removing names throws UnsupportedOperationException.
        String[] namesArray = encodedServiceNames.split(DELIMITER_FOR_LIST_ITEMS);
        return Arrays.asList(namesArray);
    }

    /**
     * Utility method to convert a List<String> to a string, which is encoded by the {@link
     * #DELIMITER_FOR_LIST_ITEMS} so that it can be decoded by decodeServiceNamesIntoList.
     */
    static String encodeServiceNameListIntoString(List<String> serviceNames) {
        // Inverse of decodeServiceNamesIntoList: [a, b] becomes a&b.
        return String.join(DELIMITER_FOR_LIST_ITEMS, serviceNames);
    }

    private final String amazonResourceName;

    private final String appName;
    private final String environmentName;
    private final ApolloStage environmentStage;
    private final String identityId;
    private final String identityType;
    private final String packageName;
    private final String pathToWorkspace;
    private final String readableIdentity;
    private final SecurityDomain securityDomain;
    private final SecurityRegion securityRegion;
    /**
     * Not final, unlike the other fields, because setServiceNames replaces it after construction.
     */
    private List<String> serviceNames;

    private final String todEnvironmentName;
    private final ApolloStage todEnvironmentStage;
    private final String username;

    private AAACertificateExtension(String amazonResourceName, String appName,
            String environmentName, ApolloStage environmentStage,
            String identityId, String identityType, String packageName, String pathToWorkspace,
            String readableIdentity,
            SecurityDomain securityDomain, SecurityRegion securityRegion, List<String> serviceNames,
            String todEnvironmentName, ApolloStage todEnvironmentStage, String username) {
        super();
        // Every field is assigned before validateAttributes runs, because validation reads the
        // fields rather than the parameters.
        this.amazonResourceName = amazonResourceName;
        this.appName = appName;
        this.environmentName = environmentName;
        this.environmentStage = environmentStage;
        this.identityId = identityId;
        this.packageName = packageName;
        this.pathToWorkspace = pathToWorkspace;
        this.readableIdentity = readableIdentity;
        this.securityDomain = securityDomain;
        this.securityRegion = securityRegion;
        this.serviceNames = serviceNames;
        this.todEnvironmentName = todEnvironmentName;
        this.todEnvironmentStage = todEnvironmentStage;
        this.username = username;
        // A missing or empty type is treated as ApolloEnvironment, which then demands an
        // environment name and stage during validation.
        if (identityType == null || identityType.isEmpty()) {
            this.identityType = ApplicationEntityType.ApolloEnvironment.name();
        } else {
            this.identityType = identityType;
        }
        validateAttributes();
    }

    public String getAmazonResourceName() {
        return amazonResourceName;
    }

    public String getAppName() {
        return appName;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public ApolloStage getEnvironmentStage() {
        return environmentStage;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPathToWorkspace() {
        return pathToWorkspace;
    }

    /**
     * Derived when no readable identity was supplied: an ApolloEnvironment with name MyEnv and a
     * stage whose string form is S gives ApolloEnv:MyEnv/S, and any other type falls back to the
     * identity id.
     */
    public String getReadableAAAIdentity() {
        if (readableIdentity != null) {
            return readableIdentity;
        }
        // identityType is never null here because the constructor defaults it, so equals can be
        // called on it directly.
        if (getIdentityType().equals(ApplicationEntityType.ApolloEnvironment.name())) {
            return "ApolloEnv:" + getEnvironmentName() + "/" + getEnvironmentStage();
        }
        return getIdentityId();
    }

    public SecurityDomain getSecurityDomain() {
        return securityDomain;
    }

    public SecurityRegion getSecurityRegion() {
        return securityRegion;
    }

    /*
     * Public instance getter for serviceNames
     */
    public List<String> getServiceNames() {
        return serviceNames;
    }

    public String getTodEnvironmentName() {
        return todEnvironmentName;
    }

    public ApolloStage getTodEnvironmentStage() {
        return todEnvironmentStage;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Public setter for serviceNames. Intentionally returning this object to allow method chaining.
     */
    public AAACertificateExtension setServiceNames(List<String> serviceNames) {
        // Returns this so the replacement can be chained, for example straight into
        // toEncodedString.
        this.serviceNames = serviceNames;
        return this;
    }

    /*
     * Converts the context to a String with attribute names and values separated by =,
     * each attribute terminated by ;.
     */
    public String toEncodedString() {
        // Pairs are written in a fixed order: the six common attributes first, then service names
        // when present, then the attributes of the identity type.
        StringBuilder sb = new StringBuilder();
        sb.append(CertificateExtensionAttributes.AaaId.toName() + "=" + identityId + ";");
        sb.append(CertificateExtensionAttributes.IdentityType.toName() + "=" + identityType + ";");
        sb.append(CertificateExtensionAttributes.AppName.toName() + "=" + appName + ";");
        // Writes the derived readable identity, so reparsing the string yields an explicit
        // ReadableIdentity with the same value.
        sb.append(CertificateExtensionAttributes.ReadableIdentity.toName() + "=" + getReadableAAAIdentity() + ";");
        sb.append(CertificateExtensionAttributes.SecurityDomain.toName() + "=" + securityDomain + ";");
        sb.append(CertificateExtensionAttributes.SecurityRegion.toName() + "=" + securityRegion + ";");
        // Service names are omitted when null or empty; on reparse the builder keeps its default
        // empty list, so both cases come back as an empty list.
        if (serviceNames != null && serviceNames.size() > 0) {
            String encodedServiceNames = encodeServiceNameListIntoString(serviceNames);
            sb.append(CertificateExtensionAttributes.ServiceNames.toName() + "=" + encodedServiceNames + ";");
        }
        // Only the attributes of the current identity type follow, matching what
        // validateAttributes requires for that type; for example a Workspace identity adds
        // Username and PathToWorkspace.
        if (ApplicationEntityType.ApolloEnvironment.name().equals(identityType)) {
            sb.append(CertificateExtensionAttributes.EnvironmentName.toName() + "=" + environmentName + ";");
            sb.append(CertificateExtensionAttributes.EnvironmentStage.toName() + "=" + environmentStage + ";");
        } else if (ApplicationEntityType.Workspace.name().equals(identityType)) {
            sb.append(CertificateExtensionAttributes.Username.toName() + "=" + username + ";");
            sb.append(CertificateExtensionAttributes.PathToWorkspace.toName() + "=" + pathToWorkspace + ";");
        } else if (ApplicationEntityType.ToDWorkspace.name().equals(identityType)) {
            sb.append(CertificateExtensionAttributes.PackageName.toName() + "=" + packageName + ";");
            sb.append(CertificateExtensionAttributes.ToDEnvironmentName.toName() + "=" + todEnvironmentName + ";");
            sb.append(CertificateExtensionAttributes.ToDEnvironmentStage.toName() + "=" + todEnvironmentStage + ";");
        } else if (ApplicationEntityType.AwsPrincipal.name().equals(identityType)) {
            sb.append(CertificateExtensionAttributes.AmazonResourceName.toName() + "=" + amazonResourceName + ";");
        }

        return sb.toString();
    }

    /**
     * Common checks run first, then the per-type checks; the first missing value throws
     * IllegalArgumentException naming that attribute.
     */
    private void validateAttributes() {
        validateRequiredAttributes();

        if (ApplicationEntityType.ApolloEnvironment.name().equals(identityType)) {
            if (environmentName == null || environmentName.isEmpty()) {
                String message = "Environment name" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
            if (environmentStage == null) {
                String message = "Environment stage" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
        } else if (ApplicationEntityType.Workspace.name().equals(identityType)) {
            if (username == null || username.isEmpty()) {
                String message = "Username" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
            if (pathToWorkspace == null || pathToWorkspace.isEmpty()) {
                String message = "Path to Workspace" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
        } else if (ApplicationEntityType.ToDWorkspace.name().equals(identityType)) {
            // ToDWorkspace is the only type needing three extra values: package name, ToD
            // environment name and ToD stage.
            if (packageName == null || packageName.isEmpty()) {
                String message = "Package Name" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
            if (todEnvironmentName == null || todEnvironmentName.isEmpty()) {
                String message = "ToD Environment name" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
            if (todEnvironmentStage == null) {
                String message = "ToD Environment stage" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
        } else if (ApplicationEntityType.AwsPrincipal.name().equals(identityType)) {
            // AwsPrincipal needs only the resource name beyond the common attributes.
            if (amazonResourceName == null || amazonResourceName.isEmpty()) {
                String message = "Amazon Resource Name" + INVALID_COMMON_MSG;
                throw new IllegalArgumentException(message);
            }
        }

    }

    /**
     * Order decides which error is reported: with both identity id and app name missing, the
     * message names Identity Id.
     */
    private void validateRequiredAttributes() {
        if (identityId == null || identityId.isEmpty()) {
            String message = "Identity Id" + INVALID_COMMON_MSG;
            throw new IllegalArgumentException(message);
        }
        // Through the constructor the type is already defaulted to a non-empty value, so in
        // practice this branch rejects strings matching none of the four type names.
        if (identityType == null || identityType.isEmpty()) {
            String message = "Identity Type" + INVALID_COMMON_MSG;
            throw new IllegalArgumentException(message);
        } else if (!(ApplicationEntityType.ApolloEnvironment.name().equals(identityType)
                || ApplicationEntityType.Workspace.name().equals(identityType)
                || ApplicationEntityType.ToDWorkspace.name().equals(identityType)
                || ApplicationEntityType.AwsPrincipal.name().equals(identityType))) {
            throw new IllegalArgumentException("Identity Type " + identityType + " is not valid");
        }
        if (appName == null || appName.isEmpty()) {
            String message = "Application name " + INVALID_COMMON_MSG;
            throw new IllegalArgumentException(message);
        }
        // Security domain and region are enums with no empty form, so null is the only failure
        // checked.
        if (securityDomain == null) {
            String message = "Security domain" + INVALID_COMMON_MSG;
            throw new IllegalArgumentException(message);
        }
        if (securityRegion == null) {
            String message = "Security region" + INVALID_COMMON_MSG;
            throw new IllegalArgumentException(message);
        }
    }

}
