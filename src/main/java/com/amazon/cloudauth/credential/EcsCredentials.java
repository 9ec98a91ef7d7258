/*
 * Holds one set of temporary credentials from the container credentials endpoint: key pair,
 * session token, expiration, role URI and the local time they were fetched. Instances come only
 * from the Builder, whose build fails with NullPointerException unless all six fields were set.
 * ContainerCredentialsProvider reads the expiration and timestamp to decide when to fetch again,
 * and converts the value to SDK session credentials for callers.
 */
package com.amazon.cloudauth.credential;

import com.amazonaws.auth.AWSSessionCredentials;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;

final class EcsCredentials {
  private final String awsAccessKeyId;
  private final String awsSecretKey;
  private final Instant expiration;
  private final URI role;
  private final String sessionToken;
  /**
   * Local clock time when the credentials were parsed; with the one-hour refresh threshold, a
   * value fetched at 10:00 counts as stale after 11:00 even if its expiration is later.
   */
  private final Instant timestamp;

  private EcsCredentials(Builder b) {
    this.awsAccessKeyId = Objects.requireNonNull(b.awsAccessKeyId, "awsAccessKeyId");
    this.awsSecretKey = Objects.requireNonNull(b.awsSecretKey, "awsSecretKey");
    this.expiration = Objects.requireNonNull(b.expiration, "expiration");
    this.role = Objects.requireNonNull(b.role, "role");
    this.sessionToken = Objects.requireNonNull(b.sessionToken, "sessionToken");
    this.timestamp = Objects.requireNonNull(b.timestamp, "timestamp");
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getAwsAccessKeyId() {
    return this.awsAccessKeyId;
  }

  public String getAwsSecretKey() {
    return this.awsSecretKey;
  }

  public Instant getExpiration() {
    return this.expiration;
  }

  public URI getRole() {
    return this.role;
  }

  public String getSessionToken() {
    return this.sessionToken;
  }

  Instant getTimestamp() {
    return this.timestamp;
  }

  /**
   * Keeps only key, secret and token; expiration, role and timestamp are not carried into the SDK
   * object.
   */
  public AWSSessionCredentials toAwsCredentials() {
    return new BasicSessionCredentials(this.awsAccessKeyId, this.awsSecretKey, this.sessionToken);
  }

  /**
   * Compares every field except timestamp, so the same credentials fetched twice compare equal;
   * the class check requires an exact match.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    EcsCredentials rhs = (EcsCredentials) o;
    return this.awsAccessKeyId.equals(rhs.awsAccessKeyId) //
        && this.awsSecretKey.equals(rhs.awsSecretKey) //
        && this.expiration.equals(rhs.expiration) //
        && this.role.equals(rhs.role) //
        && this.sessionToken.equals(rhs.sessionToken);
  }

  /**
   * Hashes the same five fields that equals compares, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        this.awsAccessKeyId.hashCode(),
        this.awsSecretKey.hashCode(),
        this.expiration.hashCode(),
        this.role.hashCode(),
        this.sessionToken.hashCode());
  }

  /**
   * Masks the secret key and session token, since this string is written to the debug log after
   * each fetch.
   */
  @Override
  public String toString() {
    return "EcsCredentials{" //
        + "awsAccessKeyId=" + this.awsAccessKeyId + "," //
        + "awsSecretKey=[...]," //
        + "expiration=" + this.expiration + "," //
        + "role=" + this.role + "," //
        + "sessionToken=[...]}";
  }

  /**
   * Fields start null; each setter rejects null, and a second call overwrites the earlier value.
   */
  public static class Builder {
    private @Nullable String awsAccessKeyId;
    private @Nullable String awsSecretKey;
    private @Nullable Instant expiration;
    private @Nullable URI role;
    private @Nullable String sessionToken;
    private @Nullable Instant timestamp;

    private Builder() {}

    public Builder withAwsAccessKeyId(String awsAccessKeyId) {
      this.awsAccessKeyId = Objects.requireNonNull(awsAccessKeyId, "awsAccessKeyId");
      return this;
    }

    public Builder withAwsSecretKey(String awsSecretKey) {
      this.awsSecretKey = Objects.requireNonNull(awsSecretKey, "awsSecretKey");
      return this;
    }

    public Builder withExpiration(Instant expiration) {
      this.expiration = Objects.requireNonNull(expiration, "expiration");
      return this;
    }

    public Builder withRole(URI role) {
      this.role = Objects.requireNonNull(role, "role");
      return this;
    }

    public Builder withSessionToken(String sessionToken) {
      this.sessionToken = Objects.requireNonNull(sessionToken, "sessionToken");
      return this;
    }

    public Builder withTimestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    public EcsCredentials build() {
      return new EcsCredentials(this);
    }
  }
}
