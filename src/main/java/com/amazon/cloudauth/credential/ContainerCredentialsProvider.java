package com.amazon.cloudauth.credential;

import com.amazon.cloudauth.config.SystemEnvironment;
import com.amazon.cloudauth.http.HttpRequester;
import com.amazon.cloudauth.http.HttpResponse;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AWSSessionCredentialsProvider;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For AWS containers running in the ECS resource, provides a set of AWS credentials retrieved from
 * the relative URI specified in the AWS_CONTAINER_CREDENTIALS_RELATIVE_URI environment variable.
 * 
 * The credentials are retrieved upon the first call that needs them. The credentials are
 * refreshed as needed, if the hour time mark has passed since it was retrieved (hence, an hour
 * since it was refreshed). If the credentials expire within 15m, they are refreshed.
 */
public class ContainerCredentialsProvider implements AWSSessionCredentialsProvider {
  private static final Logger log = LogManager.getLogger();
  static final String AWS_CONTAINER_CREDENTIALS_RELATIVE_URI =
      "AWS_CONTAINER_CREDENTIALS_RELATIVE_URI";
  static final String ECS_CREDENTIALS_IPADDR = "169.254.170.2";
  /**
   * Optional host[:port] of the credentials endpoint, in place of the fixed address.
   */
  static final String AWS_CONTAINER_CREDENTIALS_HOST = "AWS_CONTAINER_CREDENTIALS_HOST";
  /**
   * Credentials fetched more than an hour ago are fetched again even if they have not expired.
   */
  static final Duration REFRESH_THRESHOLD = Duration.ofHours(1);
  /**
   * Credentials are replaced once they are within fifteen minutes of expiring.
   */
  static final Duration EXPIRATION_THRESHOLD = Duration.ofMinutes(15);

  private final Clock clock;
  private final SystemEnvironment env;
  private final HttpRequester requester;

  private final AtomicReference<EcsCredentials> creds;

  public ContainerCredentialsProvider(SystemEnvironment env) {
    this(Clock.systemUTC(), env, new HttpRequester());
  }

  ContainerCredentialsProvider(Clock clock, SystemEnvironment env, HttpRequester httpRequester) {
    this.clock = Objects.requireNonNull(clock, "clock");
    this.env = Objects.requireNonNull(env, "env");
    this.requester = Objects.requireNonNull(httpRequester, "httpRequester");

    this.creds = new AtomicReference<>();
  }

  @Override
  public AWSSessionCredentials getCredentials() throws CredentialException {
    return getContainerCredentials().toAwsCredentials();
  }

  public URI getRole() throws CredentialException {
    return getContainerCredentials().getRole();
  }

  @Override
  public void refresh() throws CredentialException {
    getRefreshed();
  }

  EcsCredentials getContainerCredentials() throws CredentialException {
    EcsCredentials old = this.creds.get();
    Instant now = this.clock.instant();
    // With an expiration of 12:00 and a fetch at 10:00, the first check trips after 11:45; with a
    // fetch at 11:00, the second check trips after 12:00, so the first check decides.
    boolean refresh = old == null //
        || now.isAfter(old.getExpiration().minus(EXPIRATION_THRESHOLD)) //
        || now.isAfter(old.getTimestamp().plus(REFRESH_THRESHOLD));
    // Two threads that both see stale credentials each call getRefreshed(); it is synchronized, so
    // the fetches run one after the other and the last one stored is kept.
    return refresh ? getRefreshed() : old;
  }

  private EcsCredentials getNewCreds(URL url) throws CredentialException {
    log.debug("[getNewCreds] calling ECS credentials URL " + url);
    final HttpResponse resp;
    try {
      resp = this.requester.get(url);
    } catch (IOException e) {
      String msg = String.format("error requesting credentials from %s: %s", url, e.getMessage());
      throw new CredentialException(msg, e);
    }
    if (!resp.isOkay()) {
      String msg = String.format("error getting credentials from %s: %d %s: %s", url,
          resp.getStatusCode(), resp.getStatusMessage(), resp.getContent());
      throw new CredentialException(msg);
    }
    JsonReader reader = Json.createReader(new StringReader(resp.getContent()));
    // Missing or non-string fields make getString throw, and a bad Expiration makes Instant.parse
    // throw; these are unchecked, not CredentialException.
    JsonObject obj = reader.readObject();
    EcsCredentials creds = toCredentials(this.clock, obj);
    log.debug("[getNewCreds] retrieved: " + creds);
    return creds;
  }

  private synchronized EcsCredentials getRefreshed() throws CredentialException {
    // The variable is read only on refresh, so an unset value fails on first use rather than at
    // construction.
    String relativeUri = this.env.get(AWS_CONTAINER_CREDENTIALS_RELATIVE_URI) //
        .orElseThrow(() -> new CredentialException("environment variable "
            + AWS_CONTAINER_CREDENTIALS_RELATIVE_URI + " is unset"));
    URL url;
    try {
      // The relative URI becomes the path and query of a plain HTTP request to the fixed host,
      // or to the host that AWS_CONTAINER_CREDENTIALS_HOST names.
      url = new URL("http://" + this.env.get(AWS_CONTAINER_CREDENTIALS_HOST).orElse(ECS_CREDENTIALS_IPADDR) + relativeUri);
    } catch (MalformedURLException e) {
      // A malformed value surfaces as an unchecked IllegalArgumentException rather than a
      // CredentialException.
      throw new IllegalArgumentException(String.format("value for %s not parseable",
          AWS_CONTAINER_CREDENTIALS_RELATIVE_URI), e);
    }
    EcsCredentials creds = getNewCreds(url);
    this.creds.set(creds);
    return creds;
  }

  /**
   * Returns a credentials given JSON structured for the security/credential document for an ECS
   * group.
   */
  private static EcsCredentials toCredentials(Clock clock, JsonObject obj) {
    return EcsCredentials.builder() //
        .withAwsAccessKeyId(obj.getString("AccessKeyId")) //
        .withAwsSecretKey(obj.getString("SecretAccessKey")) //
        .withExpiration(Instant.parse(obj.getString("Expiration"))) //
        .withRole(URI.create(obj.getString("RoleArn"))) //
        .withSessionToken(obj.getString("Token")) //
        .withTimestamp(clock.instant()) //
        .build();
  }
}
