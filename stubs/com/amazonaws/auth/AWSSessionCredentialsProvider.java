// Stand-in for the AWS SDK's com.amazonaws.auth.AWSSessionCredentialsProvider: the members this project calls.
package com.amazonaws.auth;

public interface AWSSessionCredentialsProvider extends AWSCredentialsProvider {
    @Override
    AWSSessionCredentials getCredentials();
}
