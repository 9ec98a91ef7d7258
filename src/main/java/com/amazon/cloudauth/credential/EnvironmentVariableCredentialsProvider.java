package com.amazon.cloudauth.credential;

import com.amazon.cloudauth.config.SystemEnvironment;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides AWS credentials set in the given environment.
 * 
 * The values of these credentials are set by the <tt>AWS_ACCESS_KEY_ID</tt> and
 * <tt>AWS_SECRET_ACCESS_KEY</tt> variables used by the AWS SDK, with an optional
 * <tt>AWS_SESSION_TOKEN</tt>.
 */
public class EnvironmentVariableCredentialsProvider implements AWSCredentialsProvider {
  private static final Logger log = LogManager.getLogger();

  private static final String ENV_ACCESS = "AWS_ACCESS_KEY_ID";
  private static final String ENV_SECRET = "AWS_SECRET_ACCESS_KEY";
  private static final String ENV_SESSION = "AWS_SESSION_TOKEN";

  private final SystemEnvironment env;

  /**
   * Reads the credentials from the given environment on each call. The results are not cached.
   */
  public EnvironmentVariableCredentialsProvider(SystemEnvironment env) {
    this.env = Objects.requireNonNull(env, "env");
  }

  @Override
  public AWSCredentials getCredentials() throws CredentialException {
    // Values are read on every call, so a new environment instance is needed to see changes.
    final String accessKey;
    final String secretKey;
    final String sessionToken;
    try {
      // Optional.get() throws NoSuchElementException when the variable is unset or was empty in
      // the environment.
      accessKey = this.env.get(ENV_ACCESS).get();
      secretKey = this.env.get(ENV_SECRET).get();
      sessionToken = this.env.get(ENV_SESSION).orElse(null);
    } catch (NoSuchElementException e) {
      throw new CredentialException("AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY not both set");
    }
    // Without a session token the result is plain credentials, not session credentials.
    return sessionToken == null //
        ? new BasicAwsCredentials(accessKey, secretKey) //
        : new BasicSessionCredentials(accessKey, secretKey, sessionToken);
  }

  @Override
  public void refresh() {}
}
