/*
 * RSA public-key JWK. fromJson reads kid, alg, an optional use and key_ops, and the Base64url n
 * and e values into the builder, which turns n and e into an RSAPublicKey through KeyFactory
 * before build() runs the base-class checks. toJson reverses this: it takes the base fields from
 * JsonWebKey.toJson and appends n and e as unpadded Base64url of their unsigned big-endian bytes.
 */
package com.amazon.cloudauth.jwk;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;

public class RSAJsonWebKey extends JsonWebKey implements AssymetricJWK {

  private RSAPublicKey publicKey;

  private RSAJsonWebKey(final String kid,
                        final KeyType keyType,
                        final Set<KeyOperation> keyOperations,
                        final Algorithm algorithm,
                        final KeyUse publicKeyUse,
                        final RSAPublicKey publicKey) {
    super(kid, keyType, keyOperations, algorithm, publicKeyUse);
    // The base constructor has already checked kid, key type, operations and the consistency of
    // use and operations. A null key, as when key() was never called on the builder, fails here
    // with NullPointerException.
    this.publicKey = Objects.requireNonNull(publicKey);

    Objects.requireNonNull(publicKey.getPublicExponent());
    Objects.requireNonNull(publicKey.getModulus());
  }

  @Override
  public PublicKey toPublicKey() {
    return publicKey;
  }

  public static RSAJsonWebKey fromJson(JsonObject jwk) {
    // An absent key_ops array becomes an empty set; any unknown operation name throws
    // IllegalArgumentException from KeyOperation.fromString.
    Set<KeyOperation> ops =
        Optional.ofNullable(jwk.getJsonArray(JsonWebKey.JWKParameter.KeyOperations.parameterName()))
        .map(keys -> keys.getValuesAs(JsonString.class)
             .stream()
             .map(JsonString::getString)
             .map(KeyOperation::fromString)
             .collect(Collectors.toSet()))
        .orElse(Collections.emptySet());

    // getString throws for a missing or non-string alg, kid, n or e, so all four members are
    // required here.
    Builder builder =
        RSAJsonWebKey.builder().operations(ops)
        .alg(new Algorithm(jwk.getString(JsonWebKey.JWKParameter.Algorithm.parameterName())))
        .kid(jwk.getString(JsonWebKey.JWKParameter.KeyId.parameterName()))
        .key(jwk.getString(RSAJWKParameter.MODULUS.parameterName()),
            jwk.getString(RSAJWKParameter.EXPONENT.parameterName()));

    // Without a use member the builder keeps its SIGNATURE default, so key_ops containing encrypt
    // or decrypt then fail the base-class check of use against operations.
    if (jwk.containsKey(JsonWebKey.JWKParameter.PublicKeyUse.parameterName())) {
      builder.use(KeyUse.fromString(jwk.getString(JsonWebKey.JWKParameter.PublicKeyUse.parameterName())));
    }

    return builder.build();
  }


  /**
   * Convert JWK contents into JSON format.
   *
   * @return Json
   */
  @Override
  public JsonObject toJson() {
    JsonObject json = super.toJson();
    // The base JsonObject is immutable, so its members are copied into a fresh builder before n
    // and e are added.
    JsonObjectBuilder builder = Json.createObjectBuilder();
    json.forEach(builder::add);

    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    // n and e are encoded with the URL-safe Base64 alphabet, unpadded, from the unsigned
    // big-endian bytes of each number.
    return builder.add(RSAJWKParameter.MODULUS.parameterName(),
                encoder.encodeToString(unsignedBytes(publicKey.getModulus())))
                .add(RSAJWKParameter.EXPONENT.parameterName(),
                encoder.encodeToString(unsignedBytes(publicKey.getPublicExponent())))
                .build();
  }

  /** The big-endian bytes without the sign byte that toByteArray adds when the top bit is set. */
  private static byte[] unsignedBytes(BigInteger value) {
    // Example: modulus 255 gives [0x00, 0xFF] from toByteArray and [0xFF] here. Exponent 65537
    // gives [0x01, 0x00, 0x01], which stays unchanged and encodes as AQAB. A lone zero byte is
    // kept, so zero still encodes to one byte.
    byte[] bytes = value.toByteArray();
    return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }

  /**
   * Returns a new RSAJsonWebKey builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Enum class for RSA JWK accepted parameters.
   *
   */
  public enum RSAJWKParameter {
    MODULUS("n"),
    EXPONENT("e");

    private String parameterName;
    RSAJWKParameter(String name) {
      this.parameterName = name;
    }

    public String parameterName() {
      return parameterName;
    }
  }

  /**
   * RSAJsonWebKey Builder class.
   */
  public static class Builder {
    private String kid;
    /**
     * Defaults are key type RSA, use SIGNATURE and no operations. kid, alg and key start null, and
     * a null alg is allowed through to the base class.
     */
    private KeyType type = KeyType.RSA;
    private KeyUse use = KeyUse.SIGNATURE;
    private Set<KeyOperation> operations = Collections.emptySet();
    private Algorithm alg;
    private RSAPublicKey key;

    public Builder operations(final Set<KeyOperation> operations) {
      this.operations = operations;
      return this;
    }

    public Builder alg(final Algorithm alg) {
      this.alg = alg;
      return this;
    }

    public Builder use(final KeyUse use) {
      this.use = use;
      return this;
    }

    public Builder kid(final String kid) {
      this.kid = kid;
      return this;
    }

    /**
     * Given the JWK URL-safe Base64-encoded values generate a new
     * {@link RSAPublicKey} and store it.
     *
     * @param n RSA modulus
     * @param e RSA public exponent
     */
    public Builder key(final String n, final String e) {
      Base64.Decoder decoder = Base64.getUrlDecoder();
      // Signum 1 reads the decoded bytes as an unsigned big-endian number, matching unsignedBytes
      // in toJson; malformed Base64url throws IllegalArgumentException from the decoder.
      BigInteger modulus = new BigInteger(1, decoder.decode(n.getBytes()));
      BigInteger exponent = new BigInteger(1, decoder.decode(e.getBytes()));
      RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);

      try {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        key = (RSAPublicKey) factory.generatePublic(spec);
        return this;
      } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
        // Both checked exceptions become IllegalArgumentException, so key() declares no checked
        // exceptions.
        throw new IllegalArgumentException("Unable to form RSA public key", ex);
      }
    }


    /**
     * Complete construction of a RSAJsonWebKey.
     *
     */
    public RSAJsonWebKey build() {
      return new RSAJsonWebKey(kid, type, operations, alg, use, key);
    }

  }
}
