// Stand-in for the AAA security library's JMS message signer (outside code that can't be had
// here), which AAAUtils loads by this name: it signs a message with HMAC-SHA256 over its signed
// headers and payload, under the key configured as AmznJmsAAA.signingKey, and verifies it on receipt.
package amazon.platform.jms.util;

import amazon.platform.config.AppConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.JMSException;

public class AmznJmsAAAImpl implements AmznJmsAAAInterface {

    static final String SIGNATURE = "AMZN-AAA-SIGNATURE";
    static final String SIGNED_HEADERS = "AMZN-AAA-SIGNED-HEADERS";
    static final String KEY = "AmznJmsAAA.signingKey";

    public AmznJmsAAAImpl() {
    }

    private static String sign(Map<String, List<String>> headers, List<String> names, ByteBuffer payload)
            throws JMSException {
        String key = AppConfig.isInitialized() ? AppConfig.findString(KEY) : null;
        if (key == null) {
            throw new JMSException("No AAA signing key is configured under " + KEY);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (String name : names) {
                List<String> values = headers.get(name);
                if (values == null) {
                    throw new JMSException("Signed header " + name + " is missing");
                }
                mac.update((name + "=" + String.join("\u0000", values) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            mac.update(payload.duplicate());
            return Base64.getEncoder().encodeToString(mac.doFinal());
        } catch (java.security.GeneralSecurityException e) {
            throw new JMSException("Cannot sign: " + e);
        }
    }

    public AAAMessage encodeMessage(String clientName, String messageEncodingScheme, AAAMessage message) throws JMSException {
        Map<String, List<String>> headers = new TreeMap<>(message.getHeaders());
        List<String> names = new java.util.ArrayList<>(headers.keySet());
        headers.put(SIGNATURE, Collections.singletonList(sign(headers, names, message.getPayload())));
        headers.put(SIGNED_HEADERS, Collections.singletonList(String.join(",", names)));
        return new AAAMessage(headers, message.getPayload().duplicate());
    }

    public AAAMessage encodeNotification(String clientName, AAAMessage message) throws JMSException {
        return encodeMessage(clientName, null, message);
    }

    /** Only the signed headers come back; a message whose signature does not match is refused. */
    public AAADecodeOutput decodeMessage(AAAMessage message) throws JMSException {
        Map<String, List<String>> headers = message.getHeaders();
        List<String> signature = headers.get(SIGNATURE);
        List<String> signedNames = headers.get(SIGNED_HEADERS);
        if (signature == null || signedNames == null) {
            throw new JMSException("Message is not signed");
        }
        List<String> names = Arrays.asList(signedNames.get(0).split(","));
        if (!MessageDigest.isEqual(sign(headers, names, message.getPayload()).getBytes(StandardCharsets.UTF_8),
                signature.get(0).getBytes(StandardCharsets.UTF_8))) {
            throw new JMSException("AAA signature does not match the message");
        }
        Map<String, List<String>> signed = new TreeMap<>();
        for (String name : names) {
            signed.put(name, headers.get(name));
        }
        List<String> service = headers.get("AMZN-AAA-SERVICE-NAME");
        return new AAADecodeOutput(new AAAMessage(signed, message.getPayload().duplicate()), service == null
                ? getDefaultUnknownServiceContext() : AAAUtils.getObjectFromPropertyHeaderValueList("AMZN-AAA-SERVICE-NAME", service));
    }

    public AAADecodeOutput decodeNotification(AAAMessage message) throws JMSException {
        return decodeMessage(message);
    }

    public Object getDefaultUnknownServiceContext() {
        return "unknown";
    }
}
