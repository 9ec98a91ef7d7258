/*
 * Tries a fixed, non-empty list of credential providers in order and returns the first credentials
 * any of them yields, logging and skipping each provider that throws a RuntimeException. When
 * every provider fails it throws CredentialException, and refresh is passed to each provider in
 * list order.
 */
package com.amazon.cloudauth.credential;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CredentialsProviderChain implements AWSCredentialsProvider {
  private static final Logger log = LogManager.getLogger();

  private final List<AWSCredentialsProvider> providers;

  public CredentialsProviderChain(AWSCredentialsProvider... providers) {
    this(Arrays.asList(Objects.requireNonNull(providers, "providers")));
  }

  public CredentialsProviderChain(List<? extends AWSCredentialsProvider> providers) {
    Objects.requireNonNull(providers, "providers");
    if (providers.isEmpty()) {
      throw new IllegalArgumentException("at least one provider is required");
    }
    // Copies into a new list, so later changes to the caller's list do not affect the chain, and
    // checks each element for null.
    this.providers = new ArrayList<>();
    for (AWSCredentialsProvider provider : providers) {
      this.providers.add(Objects.requireNonNull(provider, "providers[i]"));
    }
  }

  @Override
  public AWSCredentials getCredentials() throws CredentialException {
    for (AWSCredentialsProvider provider : providers) {
      // The first provider that returns without throwing wins, even if a later one would also
      // succeed.
      try {
        return provider.getCredentials();
      } catch (RuntimeException e) {
        log.debug("provider {} failed to return credentials: {}", provider, e);
      }
    }
    throw new CredentialException("no provider managed to return credentials");
  }

  @Override
  public void refresh() throws CredentialException {
    for (AWSCredentialsProvider provider : this.providers) {
      // An exception from one provider stops the loop, so the providers after it are not
      // refreshed.
      provider.refresh();
    }
  }
}
