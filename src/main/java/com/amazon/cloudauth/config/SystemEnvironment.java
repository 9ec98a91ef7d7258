package com.amazon.cloudauth.config;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

/**
 * This class abstracts out the system environment into an immutable structure that can be built
 * from the actual environment or from arbitrary values.
 * 
 * This abstraction allows isolation of values in the environment for unit testing the
 * behavior of machinery that is otherwise intractable to sandbox.
 */
public final class SystemEnvironment {
  /**
   * Never holds an empty value: with() rejects one and withActual() and withAll() skip or remove
   * them, so "set" always means non-empty.
   */
  private final Map<String, String> map;

  private SystemEnvironment(Builder b) {
    // Copied from the builder, so later builder calls leave this instance unchanged and build()
    // can be called again for independent snapshots.
    this.map = Collections.unmodifiableMap(new HashMap<>(b.map));
  }

  /**
   * All values from the actual system environment.
   */
  public static SystemEnvironment actual() {
    return builder().withActual().build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns the value associated with the given key.
   */
  public Optional<String> get(String key) {
    return Optional.ofNullable(map.get(key));
  }

  /**
   * The entire environment map as an unmodifiable Map view.
   */
  public Map<String, String> getAll() {
    return map;
  }

  /**
   * Present if the key is set, holding the value parsed as a boolean; empty if not set.
   */
  public Optional<Boolean> getBoolean(String key) {
    String value = map.get(key);
    // Any value other than "true", ignoring case, parses as false, so "yes" or "1" give
    // Optional.of(false).
    return value == null ? Optional.empty() : Optional.of(Boolean.parseBoolean(value));
  }

  /**
   * Present if the key is associated with a value that parses to a double, empty if not set.
   *
   * @throws NumberFormatException if the key is associated with non-null non-double value
   */
  public OptionalDouble getDouble(String key) throws NumberFormatException {
    String value = map.get(key);
    return value == null ? OptionalDouble.empty() : OptionalDouble.of(Double.parseDouble(value));
  }

  /**
   * Present if the key is associated with a value that parses to an int, empty if not set.
   *
   * @throws NumberFormatException if the key is associated with non-null non-integral value
   */
  public OptionalInt getInt(String key) throws NumberFormatException {
    String value = map.get(key);
    // Throws for values such as "1.5" or "3000000000" that are outside the int range.
    return value == null ? OptionalInt.empty() : OptionalInt.of(Integer.parseInt(value));
  }

  /**
   * Present if the key is associated with a value that parses to a long, empty if not set.
   *
   * @throws NumberFormatException if the key is associated with non-null non-long value
   */
  public OptionalLong getLong(String key) throws NumberFormatException {
    String value = map.get(key);
    return value == null ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(value));
  }

  /**
   * Present if the key maps to an ISO-8601 duration string, empty if not set.
   * 
   * @throws DateTimeParseException on bad input
   */
  public Optional<Duration> getDuration(String key) {
    // Expects ISO-8601 form, e.g. "PT15M" for fifteen minutes.
    return get(key).map(Duration::parse);
  }

  /**
   * Returns true if the key is mapped to a value in the environment.
   */
  public boolean isSet(String key) {
    // Equivalent to get(key).isPresent(), since no key maps to null or empty.
    return map.containsKey(key);
  }

  public static class Builder {
    private final Map<String, String> map;

    public Builder() {
      this.map = new HashMap<>();
    }

    /**
     * Sets a value in the map to be built.
     * 
     * @param key Must not be null. The key to set in the map.
     * @param value Must not be null or blank. The value for that key.
     * @throws NullPointerException if either key or value is null
     * @throws IllegalArgumentException if the value is blank
     */
    public Builder with(String key, String value) {
      Objects.requireNonNull(key, "key");
      Objects.requireNonNull(value, "value");
      // Only the empty string is rejected; whitespace-only values such as " " are stored.
      if (value.isEmpty()) {
        throw new IllegalArgumentException("may not set to blank values");
      }
      this.map.put(key, value);
      return this;
    }

    /**
     * Removes the key, if it is set to something.
     * 
     * @throws NullPointerException if the key is null
     */
    public Builder without(String key) {
      this.map.remove(Objects.requireNonNull(key, "key"));
      return this;
    }

    /**
     * Sets all of the non-blank environment variables defined in the actual system environment.
     */
    public Builder withActual() {
      // Entries are put in place, so a later with(), without() or withAll() overrides what this
      // loads; calling it last instead overwrites earlier values for the same keys.
      for (Map.Entry<String, String> pair : System.getenv().entrySet()) {
        String value = pair.getValue();
        // Variables set to empty are skipped, so they read as unset.
        if (!value.isEmpty()) {
          this.map.put(pair.getKey(), value);
        }
      }
      return this;
    }

    /**
     * Sets all key-value pairs in the map.
     * 
     * @param map Must not be null. All of the keys must be non-null. The null and empty strings
     *        are used as sentinels to unset the property: where the value is either null or blank,
     *        the key is removed from the map.
     * @throws NullPointerException if the map, or any of its keys is null
     */
    public Builder withAll(Map<String, String> map) {
      // All keys are checked before any entry is applied, so a null key leaves the builder
      // unchanged.
      for (String key : map.keySet()) {
        Objects.requireNonNull(key, "key in map");
      }
      for (Map.Entry<String, String> pair : map.entrySet()) {
        String value = pair.getValue();
        if (value == null || value.isEmpty()) {
          without(pair.getKey());
        } else {
          with(pair.getKey(), value);
        }
      }
      return this;
    }

    public SystemEnvironment build() {
      return new SystemEnvironment(this);
    }
  }
}
