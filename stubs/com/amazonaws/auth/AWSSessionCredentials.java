// Stand-in for the AWS SDK's com.amazonaws.auth.AWSSessionCredentials: the members this project calls.
package com.amazonaws.auth;

public interface AWSSessionCredentials extends AWSCredentials {
    String getSessionToken();
}
