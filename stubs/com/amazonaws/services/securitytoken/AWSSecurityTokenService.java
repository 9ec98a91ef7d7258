// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the security token service, answered here on this machine: assuming a role
// gives session credentials computed from the caller's credentials and the role.
package com.amazonaws.services.securitytoken;

import com.amazonaws.auth.AWSSessionCredentials;

public interface AWSSecurityTokenService {
    AWSSessionCredentials assumeRole(String roleArn, String roleSessionName);
}
