// Stand-in for the AWS SDK's com.amazonaws.auth.AWSCredentials: the members this project calls.
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
