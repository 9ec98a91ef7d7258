/*
 * Adds a required session token to the basic key pair; the parent constructor checks the key and
 * secret before the token is checked.
 */
package com.amazon.cloudauth.credential;

import com.amazonaws.auth.AWSSessionCredentials;

import java.util.Objects;

public class BasicSessionCredentials extends BasicAwsCredentials implements AWSSessionCredentials {
  private final String sessionToken;

  public BasicSessionCredentials(String accessKeyId, String secretKey, String sessionToken) {
    super(accessKeyId, secretKey);
    this.sessionToken = Objects.requireNonNull(sessionToken, "sessionToken");
  }

  @Override
  public String getSessionToken() {
    return sessionToken;
  }
}
