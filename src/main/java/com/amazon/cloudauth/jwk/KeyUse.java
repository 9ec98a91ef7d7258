package com.amazon.cloudauth.jwk;

/**
 * Public key use values "sig" and "enc".
 */
public class KeyUse {

  private final String use;

  private KeyUse(String use) {
    this.use = use;
  }

  public static final KeyUse SIGNATURE = new KeyUse("sig");

  public static final KeyUse ENCRYPTION = new KeyUse("enc");

  /**
   * Accepts only "sig" or "enc" and returns the matching constant. Null throws
   * IllegalArgumentException.
   */
  public static KeyUse fromString(String use) {
    if (!SIGNATURE.use.equals(use)
        && !ENCRYPTION.use.equals(use)) {
      throw new IllegalArgumentException("Unsupported KeyUse " + use);
    }

    return SIGNATURE.use.equals(use) ? SIGNATURE : ENCRYPTION;
  }

  public String use() {
    return use;
  }
}
