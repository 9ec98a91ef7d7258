package com.amazon.cloudauth.token;

import com.amazon.cloudauth.token.validation.TokenValidatorBuilder;

import javax.json.JsonObject;

/**
 * Given a token, retrieve its claims or introspect it.
 */
public interface TokenVerifier {
    /**
     * Retrieve the claims of a Cloud Auth Token.
     *
     * @param token a JWT
     * @return a JsonObject representing the claims contained in the token
     * @throws ClaimsSetException if the claims of the token cannot be retrieved
     */
    JsonObject claims(String token) throws ClaimsSetException;

    /**
     * Introspect the given token.
     *
     * @param token a JWT to be introspected
     * @return JsonObject containing an introspection-response json document
     */
    JsonObject introspect(String token);

    /**
     * Introspect the given token, passing a token type hint.
     *
     * @param token         a JWT to be introspected
     * @param tokenTypeHint information holder about token
     * @return JsonObject containing an introspection-response json document
     */
    JsonObject introspect(String token, String tokenTypeHint);

    /**
     * Return a token validator builder to customize the token validation.
     *
     * @return {@link TokenValidatorBuilder} to handle checking if a token is valid,
     * with parameters to tweak checks as required
     */
    TokenValidatorBuilder tokenValidatorBuilder();
}
