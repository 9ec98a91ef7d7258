/*
 * JWK key type holder with only RSA; fromString accepts exactly "RSA" and throws
 * IllegalArgumentException for anything else.
 */
package com.amazon.cloudauth.jwk;

public class KeyType {

  public static KeyType RSA = new KeyType("RSA");

  private String type;

  KeyType(final String type) {
    this.type = type;
  }

  public static KeyType fromString(String type) {
    if (RSA.type().equals(type)) {
      return RSA;
    }

    throw new IllegalArgumentException("Unsupported key type " + type);
  }

  public String type() {
    return this.type;
  }

}
