/*
 * JWK types that expose their key as a java.security PublicKey.
 */
package com.amazon.cloudauth.jwk;

import java.security.PublicKey;

public interface AssymetricJWK {
  PublicKey toPublicKey();
}
