// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the default provider chain, here the environment variables AWS_ACCESS_KEY_ID,
// AWS_SECRET_ACCESS_KEY and AWS_SESSION_TOKEN.
package com.amazonaws.auth;

public class DefaultAWSCredentialsProviderChain implements AWSCredentialsProvider {

    private static final DefaultAWSCredentialsProviderChain INSTANCE = new DefaultAWSCredentialsProviderChain();

    public static DefaultAWSCredentialsProviderChain getInstance() {
        return INSTANCE;
    }

    @Override
    public AWSCredentials getCredentials() {
        String accessKey = System.getenv("AWS_ACCESS_KEY_ID");
        String secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
        if (accessKey == null || secretKey == null) {
            throw new IllegalStateException("Unable to load AWS credentials from the environment");
        }
        return new BasicCredentials(accessKey, secretKey, System.getenv("AWS_SESSION_TOKEN"));
    }

    @Override
    public void refresh() {
    }
}
