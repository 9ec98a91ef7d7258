// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): session credentials of a role, assumed through the STS client.
package com.amazonaws.auth;

import com.amazonaws.services.securitytoken.AWSSecurityTokenService;

/**
 * Unlike the AWS SDK provider, which caches session credentials and renews them near expiry, each
 * getCredentials call here assumes the role again, and refresh does nothing.
 */
public class STSAssumeRoleSessionCredentialsProvider implements AWSSessionCredentialsProvider {

    private final String roleArn;
    private final String roleSessionName;
    private final AWSSecurityTokenService sts;

    private STSAssumeRoleSessionCredentialsProvider(Builder builder) {
        this.roleArn = builder.roleArn;
        this.roleSessionName = builder.roleSessionName;
        this.sts = builder.sts;
    }

    @Override
    public AWSSessionCredentials getCredentials() {
        return sts.assumeRole(roleArn, roleSessionName);
    }

    @Override
    public void refresh() {
    }

    public static class Builder {
        private final String roleArn;
        private final String roleSessionName;
        private AWSSecurityTokenService sts;

        public Builder(String roleArn, String roleSessionName) {
            this.roleArn = roleArn;
            this.roleSessionName = roleSessionName;
        }

        public Builder withStsClient(AWSSecurityTokenService sts) {
            this.sts = sts;
            return this;
        }

        public STSAssumeRoleSessionCredentialsProvider build() {
            if (roleArn == null || sts == null) {
                throw new IllegalArgumentException("A role ARN and an STS client are required");
            }
            return new STSAssumeRoleSessionCredentialsProvider(this);
        }
    }
}
