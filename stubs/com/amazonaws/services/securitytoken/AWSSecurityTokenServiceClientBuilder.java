// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the builder of the security token service client. The client computes
// session credentials locally: a key id and secret derived (HMAC-SHA256) from the caller's secret,
// the role and the session name, and a session token naming the role.
package com.amazonaws.services.securitytoken;

import com.amazon.cloudauth.credential.BasicSessionCredentials;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AWSSecurityTokenServiceClientBuilder {

    private AWSCredentialsProvider credentials;

    public static AWSSecurityTokenServiceClientBuilder standard() {
        return new AWSSecurityTokenServiceClientBuilder();
    }

    public AWSSecurityTokenServiceClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        this.credentials = credentials;
        return this;
    }

    public AWSSecurityTokenServiceClientBuilder withRegion(String region) {
        return this;
    }

    public AWSSecurityTokenService build() {
        AWSCredentialsProvider caller = credentials;
        return (roleArn, sessionName) -> {
            AWSCredentials base = caller.getCredentials();
            byte[] key = hmac(base.getAWSSecretKey(), roleArn + "/" + sessionName);
            String accessKey = "ASIA" + String.format("%032x", new java.math.BigInteger(1, key)).substring(0, 16).toUpperCase();
            String secret = Base64.getEncoder().encodeToString(hmac(base.getAWSSecretKey(), "secret:" + accessKey));
            String token = Base64.getEncoder().encodeToString((roleArn + "/" + sessionName + "/" + base.getAWSAccessKeyId())
                    .getBytes(StandardCharsets.UTF_8));
            return new BasicSessionCredentials(accessKey, secret, token);
        };
    }

    private static byte[] hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
