/*
 * Defines the credential kinds a CloudAuthClient can authenticate with. getAuthType tells the
 * client which mechanism to apply: NONE adds nothing, APOLLO builds a TLS context from the key
 * managers, and IAM signs requests with the provider and signing region. Each implementation
 * defines value equality. This matters because CloudAuthClient.getInstance keys its shared
 * instances by these credentials, and the cache keys its tokens and grants by them too.
 */
package com.amazon.cloudauth.client;

import com.amazonaws.auth.AWSCredentialsProvider;

import java.util.Arrays;
import java.util.Objects;

import javax.net.ssl.KeyManager;

public interface CloudAuthCredentials {

    /**
     * Each implementation returns a fixed constant, so the concrete class alone decides which
     * branch CloudAuthClient takes when it builds an authorization request.
     */
    AuthType getAuthType();

    public enum AuthType {
        /**
         * Don't send anything.
         */
        NONE,

        /**
         * Uses client certificates.
         */
        APOLLO,

        /**
         * Uses IAM roles.
         */
        IAM
    }

    /**
     * IAM M2M authentication credentials.
     * They represent the role that you are currently assuming when authenticating.
     */
    final class AwsCredentials implements CloudAuthCredentials {
        private final AWSCredentialsProvider credentialsProvider;
        private final com.amazon.cloudauth.CloudAuthRegion signingRegion;


        /**
         * Creates credentials from the given provider and signing region name.
         *
         * @see com.amazon.cloudauth.CloudAuthRegion
         *
         * @param credentialsProvider Fetches AWS credentials
         * @param signingRegionName Name of the region used for signing
         */
        public AwsCredentials(AWSCredentialsProvider credentialsProvider, String signingRegionName) {
            // Checks the name for null before parsing, so a null name fails here with a message
            // naming the parameter.
            this(
                    Objects.requireNonNull(credentialsProvider, "credentialsProvider"),
                    com.amazon.cloudauth.CloudAuthRegion.from(
                        Objects.requireNonNull(signingRegionName, "signingRegionName")
                    )
            );
        }

        public AwsCredentials(AWSCredentialsProvider credentialsProvider,
                              com.amazon.cloudauth.CloudAuthRegion signingRegion) {
            this.credentialsProvider = Objects.requireNonNull(credentialsProvider, "credentialsProvider");
            this.signingRegion = Objects.requireNonNull(signingRegion, "signingRegion");
        }

        @Deprecated
        public AwsCredentials(AWSCredentialsProvider credentialsProvider, CloudAuthRegion signingRegion) {
            // Delegates through upgradeFromDeprecated, so credentials built from either region
            // enum compare equal when they name the same region and an equal provider.
            this(credentialsProvider, upgradeFromDeprecated(signingRegion));
        }

        private static com.amazon.cloudauth.CloudAuthRegion upgradeFromDeprecated(CloudAuthRegion signingRegion) {
            // Maps each deprecated constant to the same-named new constant. requireNonNull rejects
            // null first, and the default branch only runs for a constant that has no case here.
            switch (Objects.requireNonNull(signingRegion, "signingRegion")) {
                case EU_WEST_1:
                    return com.amazon.cloudauth.CloudAuthRegion.EU_WEST_1;
                case US_EAST_1:
                    return com.amazon.cloudauth.CloudAuthRegion.US_EAST_1;
                case US_WEST_2:
                    return com.amazon.cloudauth.CloudAuthRegion.US_WEST_2;
                default:
                    throw new IllegalArgumentException("Unknown com.amazon.cloudauth.client.CloudAuthRegion value");
            }
        }

        @Override
        public AuthType getAuthType() {
            return AuthType.IAM;
        }

        public AWSCredentialsProvider getCredentialsProvider() {
            return credentialsProvider;
        }

        /**
         * Returns the region's string form, which CloudAuthClient passes to SigV4Filter as the
         * signing region.
         */
        public String getSigningRegion() {
            return signingRegion.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AwsCredentials that = (AwsCredentials) o;
            // Equality depends on the provider's own equals. Two credentials built around distinct
            // provider objects that keep Object's identity equals are therefore different keys for
            // instance and cache lookups.
            return Objects.equals(credentialsProvider, that.credentialsProvider)
                    && Objects.equals(signingRegion, that.signingRegion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(credentialsProvider, signingRegion);
        }

        @Override
        public String toString() {
            return "AwsCredentials{"
                    + "credentialsProvider=" + credentialsProvider
                    + ", signingRegion=" + signingRegion
                    + '}';
        }
    }

    /**
     * No credentials. Don't send client cert or any other credentials.
     */
    final class NullCredentials implements CloudAuthCredentials {

        @Override
        public AuthType getAuthType() {
            return AuthType.NONE;
        }

        @Override
        public boolean equals(Object o) {
            // Any two NullCredentials are equal, so they share one client instance and the same
            // cache entries. The constant hash keeps hashCode consistent with this.
            return o instanceof NullCredentials;
        }

        @Override
        public int hashCode() {
            return 491;
        }
    }

    /**
     * Certificate and private key based client credentials.
     *
     */
    final class ClientCertificate implements CloudAuthCredentials {
        private final KeyManager[] keyManagers;

        public ClientCertificate(KeyManager[] keyManagers) {
            Objects.requireNonNull(keyManagers, "keyManagers");
            // Cloning means later changes to the caller's array do not alter this credential's key
            // managers or its equality.
            this.keyManagers = keyManagers.clone();
        }

        @Override
        public AuthType getAuthType() {
            return AuthType.APOLLO;
        }

        public KeyManager[] getKeyManagers() {
            return keyManagers;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ClientCertificate that = (ClientCertificate) o;
            // Compares the arrays element by element, so equality relies on each KeyManager's
            // equals.
            return Arrays.equals(keyManagers, that.keyManagers);
        }

        @Override
        public int hashCode() {
            // The array is passed as the varargs array itself, so this hashes its elements as
            // Arrays.hashCode would, matching the element-wise equals.
            return Objects.hash(keyManagers);
        }

        @Override
        public String toString() {
            return "ClientCertificate{"
                    + "keyManagers=" + Arrays.toString(keyManagers)
                    + '}';
        }
    }
}
