/*
 * Wraps a fixed set of AWS SDK credentials in a provider that returns the same object on every
 * call and does nothing on refresh. The create overloads choose the provider type, so session
 * credentials get a provider that also implements AWSSessionCredentialsProvider and returns them
 * with their session type intact.
 */
package com.amazon.cloudauth.credential;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AWSSessionCredentialsProvider;

import java.util.Objects;

/**
 * Provides static credentials based on the AWS SDK's types for credentials.
 */
public class AwsStaticCredentialsProvider {
  /**
   * Returns a provider that always returns the given credentials.
   */
  public static AWSCredentialsProvider create(AWSCredentials creds) {
    // Checks the runtime type so that session credentials passed as plain AWSCredentials still get
    // the session provider.
    if (creds instanceof AWSSessionCredentials) {
      return create((AWSSessionCredentials) creds);
    }
    return new StaticCredentialsProvider(creds);
  }

  /**
   * Returns a provider that always returns the given credentials.
   */
  public static AWSSessionCredentialsProvider create(AWSSessionCredentials creds) {
    return new StaticSessionCredentialsProvider(creds);
  }

  static class StaticCredentialsProvider implements AWSCredentialsProvider {
    private final AWSCredentials creds;

    StaticCredentialsProvider(AWSCredentials creds) {
      // Rejects null at construction, so getCredentials never returns null.
      this.creds = Objects.requireNonNull(creds, "creds");
    }

    @Override
    public AWSCredentials getCredentials() {
      return creds;
    }

    @Override
    public void refresh() {}
  }

  static class StaticSessionCredentialsProvider extends StaticCredentialsProvider
      implements AWSSessionCredentialsProvider {
    StaticSessionCredentialsProvider(AWSSessionCredentials creds) {
      super(creds);
    }

    @Override
    public AWSSessionCredentials getCredentials() {
      // The cast holds because the only constructor accepts session credentials.
      return (AWSSessionCredentials) super.getCredentials();
    }
  }
}
