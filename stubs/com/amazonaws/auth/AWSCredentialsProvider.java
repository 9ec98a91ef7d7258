// Stand-in for the AWS SDK's com.amazonaws.auth.AWSCredentialsProvider: the members this project calls.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
    AWSCredentials getCredentials();

    void refresh();
}
