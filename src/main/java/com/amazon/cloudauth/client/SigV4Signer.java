package com.amazon.cloudauth.client;

import com.amazon.cloudauth.client.constants.Header;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides AWS SigV 4 signing
 */
class SigV4Signer {
    private static final Logger log = LogManager.getLogger(SigV4Signer.class);

    private static final String AMZ_DATE_HEADER = "x-amz-date";
    private static final String AMZ_SECURITY_TOKEN_HEADER = "x-amz-security-token";
    private static final String SIGNATURE_HEADER = "Signature";
    private static final String CREDENTIAL_HEADER = "Credential";
    private static final String SIGNED_HEADERS_HEADER = "SignedHeaders";
    private static final String HOST_HEADER = "host";
    private static final String SIGNING_ALGORITHM = "AWS4-HMAC-SHA256";

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
        .ofPattern("yyyyMMdd'T'HHmmss'Z'");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final String UTF_8 = "UTF8";
    private static final String AWS4 = "AWS4";
    private static final String HMAC_SHA256 = "hmacSHA256";
    private static final String AWS_4_REQUEST = "aws4_request";

    /**
     * The result is "host;x-amz-date;x-amz-security-token"; without a session token the last one
     * is left out. The canonical headers block in sign() must list these same headers in this same
     * order, or the server computes a different signature.
     */
    private static final String SIGNED_HEADERS = concat(";", HOST_HEADER,
            AMZ_DATE_HEADER, AMZ_SECURITY_TOKEN_HEADER);

    private final AWSCredentialsProvider creds;
    private final String signingRegion;

    SigV4Signer(final AWSCredentialsProvider creds, final String signingRegion) {
        this.creds = Objects.requireNonNull(creds, "creds");
        this.signingRegion = Objects.requireNonNull(signingRegion, "signingRegion");
    }

    /**
     * Creates an AWS SignedV4 Authorization header and returns the CloudAuthRequest with that signed
     * header added.
     * <p>
     * Uses the AWSCredentialsProvider for credentials and the configured signing region.
     * 
     * @param requestContext
     *            The RequestContext that is to be signed.
     * @return The CloudAuthRequest that has the signed header added.
     */
    CloudAuthRequest sign(final CloudAuthRequest requestContext) {
        // Credentials are read from the provider on every call, so each signature uses whatever
        // the provider returns at that moment.
        return sign(requestContext, creds.getCredentials());
    }

    /**
     * Creates an AWS SignedV4 Authorization header and returns the CloudAuthRequest with that signed
     * header added.
     * 
     * @param requestContext
     *            The RequestContext that is to be signed.
     * @param creds
     *            The AWSCredentials to use.
     * @return The CloudAuthRequest that has the signed header added.
     */
    CloudAuthRequest sign(final CloudAuthRequest requestContext, final AWSCredentials creds) {

        // not to be logged
        final String accessKey = creds.getAWSAccessKeyId();
        final String secretKey = creds.getAWSSecretKey();
        // Only session credentials carry a token. For other credentials securityToken stays null,
        // and the token header is not added to the request below.
        final String securityToken = creds instanceof AWSSessionCredentials ?
                ((AWSSessionCredentials) creds).getSessionToken() : null;

        // Both stamps come from one instant, so the date in the credential scope cannot disagree
        // with x-amz-date around UTC midnight. dateStamp is always the first eight characters of
        // amzDate.
        final ZonedDateTime zdt = ZonedDateTime.now(ZoneOffset.UTC);
        final String amzDate = zdt.format(DATE_TIME_FORMATTER);
        final String dateStamp = zdt.format(DATE_FORMATTER);

        // convert request to canonical request

        final URI uri = requestContext.getUri();
        final String host = uri.getHost();
        // The service name is part of both the credential scope and the derived signing key, so
        // these signatures only match execute-api endpoints.
        final String service = "execute-api";

        // Step 1 - canonicalRequest
        final String method = requestContext.getMethod().name();
        final String path = uri.getPath(); // canonicalUri
        final String query = uri.getQuery() == null ? "" : uri.getQuery(); // canonicalQueryString

        // canonicalHeaders in order of SIGNED_HEADERS; the token only when there is one
        final String signedHeaders = securityToken == null ? concat(";", HOST_HEADER, AMZ_DATE_HEADER) : SIGNED_HEADERS;
        final String canonicalHeaders = new StringBuilder()
                .append(HOST_HEADER)
                .append(":").append(host).append("\n")
                .append(AMZ_DATE_HEADER)
                .append(":").append(amzDate).append("\n")
                .append(securityToken == null ? "" : AMZ_SECURITY_TOKEN_HEADER + ":" + securityToken + "\n")
                .toString();

        // request payload hash - hex encode(hash(body)) ===> lowercase
        // no body so can leave blank and get the SHA256 hash of ""
        final String canonicalRequest = concat("\n",
            method, path, query,
            canonicalHeaders, signedHeaders,
            sha256("")); // lower hex encoded hash of body

        // Step 2 - string to sign
        final String credentialScope = concat("/", dateStamp, signingRegion, service, AWS_4_REQUEST);
        // Step 2 puts the algorithm, timestamp, scope and the hex hash of the canonical request on
        // one line each, in that order.
        final String stringToSign = concat("\n", SIGNING_ALGORITHM, amzDate, credentialScope,
            sha256(canonicalRequest));

        // Step 3 - signature
        final byte[] signingKey = getSignatureKey(secretKey, dateStamp, signingRegion, service);
        // DatatypeConverter emits uppercase hex. The signature must be lowercase.
        final String signature = DatatypeConverter.printHexBinary(hmacSHA256(stringToSign, signingKey)).toLowerCase();

        // add the signed header
        final String authorizationHeader = new StringBuilder()
                .append(SIGNING_ALGORITHM).append(" ")
                .append(CREDENTIAL_HEADER).append("=").append(accessKey).append("/").append(credentialScope).append(", ")
                .append(SIGNED_HEADERS_HEADER).append("=").append(signedHeaders).append(", ")
                .append(SIGNATURE_HEADER).append("=").append(signature)
                .toString();

        // Only the presence of the token is logged, never its value.
        final String securityTokenPresent = "<" + (securityToken == null ? "not " : "") + "present>";

        // log neither the secret key, the security token nor the authorizationHeader
        log.debug("sign(): uri={}, amzDate={}, securityToken={}", requestContext.getUri(), amzDate, securityTokenPresent);

        // x-amz-date must be sent with exactly the value that was signed. The token header is sent
        // only when a token exists.
        final Map<String, String> headers = requestContext.getHeaders();
        headers.put(Header.AUTHORIZATION.value(), authorizationHeader);
        headers.put(AMZ_DATE_HEADER, amzDate);
        if (securityToken != null) {
            headers.put(AMZ_SECURITY_TOKEN_HEADER, securityToken);
        }

        return CloudAuthRequest.from(requestContext).headers(headers).build();
    }


    /**
     * Returns the SHA-256 of the UTF-8 bytes as lowercase hex. sha256("") is the fixed
     * empty-payload hash used in the canonical request because no body is signed.
     */
    private String sha256(final String value) {

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(value.getBytes("UTF-8"));
            return DatatypeConverter.printHexBinary(md.digest()).toLowerCase();
        }
        catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to produce a SHA-256 signed string:", e);
        }
    }

    /**
     * Empty values still get a delimiter. For example, concat("/", "a", "", "b") gives "a//b".
     */
    private static String concat(final String delimiter, final String... values) {
        // replacement for String.join
        return Arrays.stream(values).collect(Collectors.joining(delimiter));
    }

    /**
     * Returns the raw 32-byte MAC, and only the final signature is hex-encoded. JCA algorithm
     * names are case-insensitive, so "hmacSHA256" resolves to HmacSHA256.
     */
    private static byte[] hmacSHA256(final String data, final byte[] key) {
        final String algorithm = HMAC_SHA256;
        try {
            final Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes(UTF_8));
        }
        catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Error while performing HMAC SHA256:", e);
        }
    }

    /**
     * Each HMAC result keys the next step. The secret prefixed with "AWS4" keys the date, then
     * come region, service and "aws4_request" in that order. Because the date is an input, the
     * derived key changes at every UTC midnight.
     */
    private static byte[] getSignatureKey(final String key, final String dateStamp, final String regionName,
                final String serviceName) {
        try {
            final byte[] kSecret = (AWS4 + key).getBytes(UTF_8);
            final byte[] kDate = hmacSHA256(dateStamp, kSecret);
            final byte[] kRegion = hmacSHA256(regionName, kDate);
            final byte[] kService = hmacSHA256(serviceName, kRegion);
            final byte[] kSigning = hmacSHA256(AWS_4_REQUEST, kService);
            return kSigning;
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Failed to get signature key", e);
        }
    }
}
