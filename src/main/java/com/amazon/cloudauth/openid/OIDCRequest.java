package com.amazon.cloudauth.openid;

import com.amazon.cloudauth.client.CloudAuthClientException;
import com.amazon.cloudauth.client.CloudAuthCredentials;
import com.amazon.cloudauth.client.ServerRegistry;
import com.amazon.cloudauth.client.UriParameters;
import com.amazon.cloudauth.openid.constants.OIDCRequestParameter;
import com.amazon.cloudauth.token.ResponseType;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents an OIDC Authentication Request, including the parameters parsed from the Location
 * header of a 30X response for client authentication requests. This class can also build Location
 * URIs for constructing Location headers for 30X responses for OIDC authentication requests.
 */
public final class OIDCRequest {
   private final ResponseType responseType;
   /**
    * The set passed to the builder is held as is. Changing it later alters this request's equality
    * and hash, which both cache maps rely on.
    */
   private final Set<String> scopes;
   private final String clientId;
   private final URI redirectUri;
   private final Map<String, String> parameters;
   private final URI issuer;

  /**
   * May be null; read it only through getResponseMode.
   */
  private final String responseMode;

   private static final Logger log = LogManager.getLogger(OIDCRequest.class);

   /**
   * Creates a builder for an {@code OIDCRequest}
   *
   * @return A builder for an {@code OIDCRequest}
   */
   public static Builder builder() {
      return new Builder();
   }

   private OIDCRequest(Builder builder) {
      this.responseType = Objects.requireNonNull(builder.responseType, "responseType");
      this.scopes = Objects.requireNonNull(builder.scopes, "scopes");
      this.clientId = Objects.requireNonNull(builder.clientId, "clientId");
      this.redirectUri = Objects.requireNonNull(builder.redirectUri, "redirectUri");
      // This is the builder's own map, not a copy. Builder calls made after build() still change
      // this request.
      this.parameters = Objects.requireNonNull(builder.parameters, "parameters");
      this.issuer = Objects.requireNonNull(builder.issuer, "issuer");
      this.responseMode = builder.responseMode;
   }

   /** @return The fetched {@code response_type} */
   public ResponseType getResponseType() {
      return responseType;
   }

   /** @return The fetched <tt>scopes</tt> in the request */
   public Set<String> getScopes() {
      return scopes;
   }

   /** @return The {@code client_id} stored in the {@code OIDCRequest} */
   public String getClientId() {
      return clientId;
   }

   /** @return The {@code redirect_uri} stored in the {@code OIDCRequest} */
   public URI getRedirectUri() {
      return redirectUri;
   }

   /** @return The {@code state} value (OAuth2 parameter) stored in the {@code OIDCRequest} if
    *    it is present.
    */
   public Optional<String> getState() {
      // state and nonce have no fields of their own and are read from the parameters map.
      return Optional.ofNullable(parameters.get(OIDCRequestParameter.STATE.value()));
   }

   /** @return The {@code nonce} value (OpenID Connect parameter) stored in the
    *    {@code OIDCRequest} if it is present.
    */
   public Optional<String> getNonce() {
      return Optional.ofNullable(parameters.get(OIDCRequestParameter.NONCE.value()));
   }

   /**
    * Returns the live internal map, which also holds state and nonce.
    */
   public Map<String, String> getParameters() {
      return parameters;
   }

   /** @return The issuer URI of the OIDC endpoint */
   public URI getIssuer() {
      return issuer;
   }

    public Optional<String> getResponseMode() {
        return Optional.ofNullable(responseMode);
    }

   /**
   * Converts an OIDCRequest to a URL to build a GET request,
   * which is sent to the OIDC endpoint to initiate the client
   * authorization procedure
   *
   * @param credentials {@link CloudAuthCredentials} containing AWS or Apollo credentials.
   * @return A URL for a GET authorization request
   */
   public URL toUrl(CloudAuthCredentials credentials) throws CloudAuthClientException {
      // The endpoint is looked up by issuer and auth type. No registration means a client
      // exception, before any URL is built.
      final Optional<URL> authorizationEndpoint =
         ServerRegistry.getAuthorizationEndpoint(issuer, credentials.getAuthType());

      if (!authorizationEndpoint.isPresent()) {
         throw new CloudAuthClientException(
            "No authorization endpoint registered for client credentials.");
      }

      // Only the endpoint's path is used; the scheme and host come from the issuer when the URL is
      // resolved below.
      String urlPathAndQuery = authorizationEndpoint.get().getPath();

      // The query order is response_type, scope, client_id, redirect_uri, then the optional
      // values, then the extra parameters. Each value is form-encoded: scopes "openid profile"
      // become "openid+profile".
      urlPathAndQuery += "?" + OIDCRequestParameter.RESPONSE_TYPE.value()
              + "="
              + urlEncode(
                      responseType.toString()
              );
        urlPathAndQuery += "&" + OIDCRequestParameter.SCOPES.value()
                + "="
                + urlEncode(String.join(" ", scopes));
        urlPathAndQuery += "&" + OIDCRequestParameter.CLIENT_ID.value() + "=" + urlEncode(clientId);
        // The redirect URI is encoded whole, so ':' becomes %3A and '/' becomes %2F.
        urlPathAndQuery +=
                "&" + OIDCRequestParameter.REDIRECT_URI.value() + "=" + urlEncode(redirectUri.toString());

       Optional<String> state = getState();
       if (state.isPresent()) {
           urlPathAndQuery += "&" + OIDCRequestParameter.STATE.value() + "=" + urlEncode(state.get());
       }

       Optional<String> nonce = getNonce();
       if (nonce.isPresent()) {
           urlPathAndQuery += "&" + OIDCRequestParameter.NONCE.value() + "=" + urlEncode(nonce.get());
       }

       Optional<String> responseMode = getResponseMode();
       if (responseMode.isPresent()) {
          urlPathAndQuery += "&" + OIDCRequestParameter.RESPONSE_MODE.value() + "=" + urlEncode(responseMode.get());
       }

      // HashMap iteration order, so the order of extra parameters is not stable between requests.
      // state and nonce live in this map too and were appended above.
      for (Map.Entry<String, String> parameter : parameters.entrySet()) {
         if (parameter.getKey().equals(OIDCRequestParameter.STATE.value())
                 || parameter.getKey().equals(OIDCRequestParameter.NONCE.value())) {
            continue;
         }
         urlPathAndQuery += "&" + urlEncode(parameter.getKey())
                    + "="
                    + urlEncode(parameter.getValue());
      }

      try {
         URL issuerUrl = issuer.toURL();
         // A spec that starts with '/' replaces any path of the issuer. Parameters are echoed in
         // the message to aid diagnosis.
         return new URL(issuerUrl, urlPathAndQuery);
      } catch (MalformedURLException e) {
         throw new CloudAuthClientException(
               "Unable to construct URL from OIDCRequest parameters. "
                  + "Parameters: " + urlPathAndQuery,
               e);
      }
   }

   // Returns a URL-encoded String
    private static String urlEncode(String toEncode) throws CloudAuthClientException {
        try {
            // UTF-8 is guaranteed on every Java platform, so the catch below does not occur in
            // practice. Form encoding turns spaces into '+'.
            return URLEncoder.encode(toEncode, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new CloudAuthClientException("Unsupported encoding for URL.", e);
        }
    }

   /**
   * Parses an input {@code URI} for the parameters of an OIDC redirect request. Extracts the values
   * for the {@code OIDCRequestParameter}s. If the required parameters are not found, throws an
   * <tt>IllegalArgumentException</tt>
   *
   * @param locationHeaderUri {@code URI} from the <tt>Location</tt> header of a response to be
   *                          parsed
   * @return An OIDCRequest containing the parameters found in the <tt>locationHeaderUri</tt>.
   * @throws IllegalArgumentException If the URI is missing required parameters or has corresponding
   *           blank values.
   * @see OIDCRequestParameter#getRequiredParameters()
   */
   public static OIDCRequest fromUri(URI locationHeaderUri) throws IllegalArgumentException {
      Map<String, String> parameterMap = UriParameters.fromQuery(locationHeaderUri);

      // A Location URI without a query is never an OIDC request.
      if (parameterMap == null || parameterMap.isEmpty()) {
          throw new IllegalArgumentException(
              "No parameters found in Location header URI. URI is: " + locationHeaderUri);
      }

      // Runs before any removal, so every required key is known to hold a non-empty value.
      // Whitespace-only values pass.
      validateRequiredParameters(parameterMap);

      Builder builder = OIDCRequest.builder();

      // The issuer keeps only scheme and authority, including port and user info. Path, query and
      // fragment of the Location URI are dropped.
      URI issuer = URI.create(locationHeaderUri.getScheme() + "://" + locationHeaderUri.getAuthority());
      builder.issuer(issuer);

      // Known parameters are removed as they are read, so only unrecognised ones, plus state and
      // nonce, land in parameters.
      final ResponseType responseType = ResponseType.fromString(
              parameterMap.remove(OIDCRequestParameter.RESPONSE_TYPE.value()));
      builder.responseType(responseType);

      String scopesValue = parameterMap.remove(OIDCRequestParameter.SCOPES.value());

      // Scopes split on single spaces, and duplicates collapse: "openid email openid" gives
      // {openid, email}. "openid" must match exactly and case-sensitively.
      Set<String> scopesAsSet = new HashSet<>(Arrays.asList(scopesValue.split(" ")));
      if (!scopesAsSet.contains("openid")) {
         throw new IllegalArgumentException("Scope parameter does not contain required `openid` value.");
      }
      builder.scopes(scopesAsSet);

      String clientId = parameterMap.remove(OIDCRequestParameter.CLIENT_ID.value());
      builder.clientId(clientId);

      // A malformed redirect_uri throws IllegalArgumentException, like the validation failures
      // above.
      URI redirectUri = URI.create(
              parameterMap.remove(OIDCRequestParameter.REDIRECT_URI.value()));
      builder.redirectUri(redirectUri);

      // Optional; null when absent, which the builder accepts.
      final String responseMode = parameterMap.remove(OIDCRequestParameter.RESPONSE_MODE.value());
      builder.responseMode(responseMode);

      // Add the rest of the parameters
      for (Map.Entry<String, String> parameter : parameterMap.entrySet()) {
         builder.parameter(parameter.getKey(), parameter.getValue());
      }

      return builder.build();
   }

   /**
   * Validates that a parameter map contains the required parameters with non-empty values. Throws if
   * they are not.
   */
   private static void validateRequiredParameters(Map<String, String> parameters)
      throws IllegalArgumentException {
      for (OIDCRequestParameter requiredParameter : OIDCRequestParameter.getRequiredParameters()) {
         String key = requiredParameter.value();

         if (!parameters.containsKey(key)
            || parameters.get(key) == null
            || parameters.get(key).isEmpty()) {
            throw new IllegalArgumentException("Missing value for required parameter: " + key + ".");
            }
      }
   }

   @Override
   public String toString() {
      return "OIDCRequest{"
         + "responseType="
         + responseType
         + ", scopes="
         + String.join(",", scopes)
         + ", clientId="
         + clientId
         + ", redirectUri="
         + redirectUri
         + ", issuer="
         + issuer
         + ", parameters="
         + Arrays.toString(parameters.entrySet().toArray())
         + "}";
   }

   @Override
   public boolean equals(Object o) {
      // Equality and hash drive both cache maps and the client's choice between sending a request
      // and reusing a response.
      return o instanceof OIDCRequest && getFieldsAsList().equals(((OIDCRequest) o).getFieldsAsList());
   }

   @Override
   public int hashCode() {
      return getFieldsAsList().hashCode();
   }

   private List<Object> getFieldsAsList() {
      return Arrays.asList(responseType, scopes, clientId, redirectUri, issuer, parameters, responseMode);
   }

   /** Builder for a {@code OIDCRequest} */
   public static final class Builder {
      private ResponseType responseType = null;
      private Set<String> scopes = null;
      private String clientId = null;
      private URI redirectUri = null;
      /**
       * Starts non-null, so build() never fails on parameters, and state, nonce and extras share
       * this one map.
       */
      private Map<String, String> parameters = new HashMap<>();
      private URI issuer = null;
      private String responseMode = null;

      private Builder() {}

      /**
      * Sets the <tt>response_type</tt> of this <tt>OIDCRequest</tt>
      *
      * @param responseType the <tt>response_type</tt> as a <tt>ResponseType</tt>
      * @return A reference to this updated <tt>Builder</tt>
      */
      public Builder responseType(ResponseType responseType) {
         this.responseType = Objects.requireNonNull(responseType, "responseType");
         return this;
      }

      /**
      * Sets the <tt>scopes</tt> of this <tt>OIDCRequest</tt>
      *
      * @param scopes the <tt>scopes</tt> as a <tt>Set</tt>
      * @return A reference to this updated <tt>Builder</tt>
      */
      public Builder scopes(Set<String> scopes) {
         this.scopes = Objects.requireNonNull(scopes, "scopes");
         return this;
      }

      /**
      * Sets the <tt>client_id</tt> of this <tt>OIDCRequest</tt>
      *
      * @param clientId the <tt>client_id</tt> as a {@code String}
      * @return A reference to this updated <tt>Builder</tt>
      */
      public Builder clientId(String clientId) {
         this.clientId = Objects.requireNonNull(clientId, "clientId");
         return this;
      }

      /**
      * Sets the <tt>redirect_uri</tt> of this <tt>OIDCRequest</tt>
      *
      * @param redirectUri The <tt>redirect_uri</tt> as a <tt>URI</tt>.
      * @return A reference to this updated <tt>Builder</tt>.
      */
      public Builder redirectUri(URI redirectUri) {
         this.redirectUri = Objects.requireNonNull(redirectUri, "redirectUri");
         return this;
      }

      /**
      * Specifies a <tt>state</tt> parameter for the <tt>OIDCRequest</tt>. <tt>state</tt> is an
      * optional unique value that can be used in future requests to prevent Cross Site Request
      * Forgery (CSRF) attacks. A good <tt>state</tt> value should contain unguessable information,
      * such as a random UUID.
      *
      * @param state The <tt>state</tt> parameter.
      * @return A reference to this updated <tt>Builder</tt>.
      */
      public Builder state(String state) {
         // A later parameter("state", ...) replaces this value, and vice versa.
         this.parameters.put(OIDCRequestParameter.STATE.value(), state);
         return this;
      }

      /**
      * Specifies a <tt>nonce</tt> parameter for the <tt>OIDCRequest</tt>. <tt>nonce</tt> is a unique
      * value that prevents replay attacks by associating a unique value to the client's session An
      * ideal <tt>nonce</tt> contains unpredictable information, such as user ID session
      * information.
      *
      * @param nonce The <tt>nonce</tt> parameter.
      * @return A reference to this updated <tt>Builder</tt>.
      */
      public Builder nonce(String nonce) {
         this.parameters.put(OIDCRequestParameter.NONCE.value(), nonce);
         return this;
      }

      /**
      * Specifies parameters for the <tt>OIDCRequest</tt>.
      *
      * @param key The parameter key.
      * @param value The parameter value.
      * @return A reference to this updated <tt>Builder</tt>.
      */
      public Builder parameter(String key, String value) {
         // A repeated key keeps the last value and only logs a warning. A null key or value throws
         // NullPointerException after this check.
         if (key != null && this.parameters.containsKey(key)) {
            OIDCRequest.log.warn("Duplicate parameter key specified: " + key);
            OIDCRequest.log.debug("Current value is "
                        + this.parameters.get(key)
                        + ", will be replaced by "
                        + value);
         }
         this.parameters.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
         return this;
      }

      /**
      * Sets the issuer <tt>URI</tt> for this <tt>OIDCRequest</tt>.
      *
      * @param issuer The issuer as a <tt>URI</tt>
      * @return A reference to this updated <tt>Builder</tt>.
      */
      public Builder issuer(URI issuer) {
         // The issuer URI should only have the scheme and the http-authority components
         this.issuer = Objects.requireNonNull(issuer, "issuer");

         // Only scheme and authority survive. For example, an issuer with port 8443, path /a and a
         // query becomes just the scheme, host and :8443.
         boolean hasPath = issuer.getPath() != null && !issuer.getPath().isEmpty();
         boolean hasQuery = issuer.getQuery() != null && !issuer.getQuery().isEmpty();
         boolean hasFragment = issuer.getFragment() != null && !issuer.getFragment().isEmpty();

         if (hasPath || hasQuery || hasFragment) {
            OIDCRequest.log.warn("Issuer URI {" + issuer + "} contains path, query, or fragment. Stripping.");
            URI newIssuer = URI.create(issuer.getScheme() + "://" + issuer.getAuthority());

            OIDCRequest.log.debug("New value for issuer is: " + newIssuer);
            this.issuer = newIssuer;
         }

         return this;
      }

        /**
         * Specifies the <tt>response_mode</tt> of this <tt>OIDCRequest</tt>
         *
         * @param responseMode The response mode as a <tt>String</tt>
         * @return A reference to this updated <tt>Builder</tt>
         */
        public Builder responseMode(String responseMode) {
            // Null is allowed and means no response_mode is sent.
            this.responseMode = responseMode;
            return this;
        }

      /** Returns an immutable <tt>OIDCRequest</tt> instance using the specified values */
      public OIDCRequest build() {
         return new OIDCRequest(this);
      }
   }
}
