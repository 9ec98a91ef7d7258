package com.amazon.cloudauth.jwk;

import java.util.Objects;

/**
 * The algorithm (alg) a key is meant for, such as RS256.
 */
public final class Algorithm {

  private final String name;

  public Algorithm(final String name) {
    this.name = Objects.requireNonNull(name, "name");
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Algorithm && name.equals(((Algorithm) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
