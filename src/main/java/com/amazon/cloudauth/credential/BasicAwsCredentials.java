/*
 * Holds an AWS access key ID and secret key as an immutable credentials value; both are required,
 * and a null argument fails with NullPointerException at construction.
 */
package com.amazon.cloudauth.credential;

import com.amazonaws.auth.AWSCredentials;

import java.util.Objects;

public class BasicAwsCredentials implements AWSCredentials {
  private final String accessKeyId;
  private final String secretKey;

  public BasicAwsCredentials(String accessKeyId, String secretKey) {
    this.accessKeyId = Objects.requireNonNull(accessKeyId, "accessKeyId");
    this.secretKey = Objects.requireNonNull(secretKey, "secretKey");
  }

  @Override
  public String getAWSAccessKeyId() {
    return accessKeyId;
  }

  @Override
  public String getAWSSecretKey() {
    return secretKey;
  }
}
