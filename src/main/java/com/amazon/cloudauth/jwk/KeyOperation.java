/*
 * Fixed set of JWK key operations, each a shared constant carrying its identifier string;
 * fromString maps an identifier back to that same constant.
 */
package com.amazon.cloudauth.jwk;

public class KeyOperation {

  public static KeyOperation SIGN = new KeyOperation("sign");
  public static KeyOperation VERIFY = new KeyOperation("verify");
  public static KeyOperation ENCRYPT = new KeyOperation("encrypt");
  public static KeyOperation DECRYPT = new KeyOperation("decrypt");

  private String identifier;

  KeyOperation(final String identifier) {
    this.identifier = identifier;
  }

  /**
   * Matching is exact and case-sensitive, and null or any other string throws
   * IllegalArgumentException. The class has no equals, so sets of operations compare these shared
   * instances by identity.
   */
  public static KeyOperation fromString(String identifier) {
    if (SIGN.identifier().equals(identifier)) {
      return SIGN;
    } else if (VERIFY.identifier().equals(identifier)) {
      return VERIFY;
    } else if (ENCRYPT.identifier().equals(identifier)) {
      return ENCRYPT;
    } else if (DECRYPT.identifier().equals(identifier)) {
      return DECRYPT;
    }

    throw new IllegalArgumentException("Unknown KeyOperation " + identifier);
  }

  public String identifier() {
    return this.identifier;
  }

}
