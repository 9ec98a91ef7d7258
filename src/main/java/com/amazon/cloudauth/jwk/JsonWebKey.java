package com.amazon.cloudauth.jwk;

import com.amazon.cloudauth.util.StringUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Common JSON Web Key fields: kid, kty, use, key_ops and alg. Subclasses add the key material.
 */
public class JsonWebKey {

  private String keyId;
  private KeyType keyType;
  private Optional<KeyUse> publicKeyUse;
  private Set<KeyOperation> keyOperations;
  private Optional<Algorithm> algorithm;

  /**
   * Constructs a new JsonWebKey.
   *
   * @param keyId Key Identifier
   * @param keyType Key Type (kty)
   * @param keyOperations Set of key operations
   * @param algorithm Optional Algorithm (alg)
   * @param publicKeyUse Optional KeyUse (use)
   */
  JsonWebKey(final String keyId,
                    final KeyType keyType,
                    final Set<KeyOperation> keyOperations,
                    final Algorithm algorithm,
                    final KeyUse publicKeyUse) {
    // Rejects a null, empty or whitespace-only key id.
    if (StringUtils.isNullEmptyOrWhitespace(keyId)) {
      throw new IllegalArgumentException("KeyId parameter is null or empty");
    }
    this.keyId = keyId;
    this.keyType = Objects.requireNonNull(keyType);
    this.publicKeyUse = Optional.ofNullable(publicKeyUse);
    this.keyOperations = Objects.requireNonNull(keyOperations);
    this.algorithm = Optional.ofNullable(algorithm);

    // Runs after the fields are set and throws when key_ops conflicts with use.
    validateUseAndOperations(publicKeyUse, keyOperations);
  }

  /**
   * Populate a JsonWebKey from an equivalent Json representation.
   * <p>
   * Note this is a generic creation method, which requires an implementation
   * specific to the KeyType within the JsonObject.  If the KeyType is not
   * recognized then an IllegalArgumentException will be thrown. Additionally,
   * any elements not recognized by the Json implementation will be ignored.
   *
   * @param jwk Json representation of the JsonWebKey
   *
   * @return A JsonWebKey
   *
   * @exception ParseException when the key type is not supported by the
   *                           implementation
   */
  public static JsonWebKey fromJson(final JsonObject jwk) throws ParseException {
    // A missing kty makes getString throw. An unknown kty makes KeyType.fromString throw
    // IllegalArgumentException.
    final String jwkType = jwk.getString(JWKParameter.KeyType.parameterName());
    final KeyType type = KeyType.fromString(jwkType);

    if (KeyType.RSA.equals(type)) {
      return RSAJsonWebKey.fromJson(jwk);
    } else {
      throw new ParseException("Unsupported JWK type \"kty\" parameter: " + jwkType, 0);
    }
  }

  private void validateUseAndOperations(final KeyUse use, final Set<KeyOperation> operations) {
    // Nothing to check when there are no operations or no use.
    if (operations.isEmpty() || use == null) {
      return;
    }

    Set<KeyOperation> ops = new HashSet<>(operations);

    // Example: use "sig" with {sign, encrypt} leaves {encrypt}, so construction fails.
    if (KeyUse.SIGNATURE.equals(use)) {
      ops.removeAll(Arrays.asList(KeyOperation.SIGN,
                                  KeyOperation.VERIFY));
    } else if (KeyUse.ENCRYPTION.equals(use)) {
      ops.removeAll(Arrays.asList(KeyOperation.ENCRYPT,
                                  KeyOperation.DECRYPT));
    } else {
      // A KeyUse other than the two constants is not checked.
      return;
    }

    if (!ops.isEmpty()) {
      throw new IllegalArgumentException(
          String.format("KeyOperations inconsistent with KeyUse: %s %s",
                        operations,
                        use));
    }
  }

  public String getKeyId() {
    return keyId;
  }

  public KeyType getKeyType() {
    return keyType;
  }

  public Optional<KeyUse> getPublicKeyUse() {
    return publicKeyUse;
  }

  public Set<KeyOperation> getKeyOperations() {
    return keyOperations;
  }

  public Optional<Algorithm> getAlgorithm() {
    return algorithm;
  }


  /**
   * Convert JWK contents into JSON format.
   *
   * @return Json 
   */
  public JsonObject toJson() {
    final JsonObjectBuilder builder = Json.createObjectBuilder()
                .add(JWKParameter.KeyId.parameterName(), keyId)
                .add(JWKParameter.KeyType.parameterName(), keyType.type());

    // alg and use are written only when present.
    algorithm.ifPresent(alg -> builder.add(JWKParameter.Algorithm.parameterName(),
                                           algorithm.get().getName()));
    publicKeyUse.ifPresent(use -> builder
                           .add(JWKParameter.PublicKeyUse.parameterName(),
                                publicKeyUse.get().use()));

    // key_ops is left out when empty. Its element order follows the set's iteration order.
    if (!keyOperations.isEmpty()) {
      JsonArrayBuilder ops = Json.createArrayBuilder();
      keyOperations.stream().forEach(o -> ops.add(o.identifier()));
      builder.add(JWKParameter.KeyOperations.parameterName(), ops);
    }

    return builder.build();
  }

  /**
   * Enumeration of Json Web Key parameters.
   */
  public enum JWKParameter {

    /**
     * Member names as they appear in the JSON form of a key.
     */
    KeyType("kty"),
    PublicKeyUse("use"),
    KeyOperations("key_ops"),
    Algorithm("alg"),
    KeyId("kid"),
    X509Url("x5u"),
    X509CertifcateChain("x5c"),
    X509CertificateThumbprint("x5t");

    private final String name;

    JWKParameter(final String name) {
      this.name = name;
    }

    public String parameterName() {
      return this.name;
    }

  }

}
