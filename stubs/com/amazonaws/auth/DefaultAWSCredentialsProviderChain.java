// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the default provider
// chain, here the environment variables, read by the project's EnvironmentVariableCredentialsProvider.
package com.amazonaws.auth;

import com.amazon.cloudauth.config.SystemEnvironment;
import com.amazon.cloudauth.credential.EnvironmentVariableCredentialsProvider;

public class DefaultAWSCredentialsProviderChain implements AWSCredentialsProvider {

    private static final DefaultAWSCredentialsProviderChain INSTANCE = new DefaultAWSCredentialsProviderChain();

    public static DefaultAWSCredentialsProviderChain getInstance() {
        return INSTANCE;
    }

    @Override
    public AWSCredentials getCredentials() {
        return new EnvironmentVariableCredentialsProvider(SystemEnvironment.actual()).getCredentials();
    }

    @Override
    public void refresh() {
    }
}
