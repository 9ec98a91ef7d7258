// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): credentials held as given; the session token may be null.
package com.amazonaws.auth;

public final class BasicCredentials implements AWSSessionCredentials {

    private final String accessKey;
    private final String secretKey;
    private final String sessionToken;

    public BasicCredentials(String accessKey, String secretKey, String sessionToken) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    public String getAWSAccessKeyId() { return accessKey; }
    public String getAWSSecretKey() { return secretKey; }
    public String getSessionToken() { return sessionToken; }
}
