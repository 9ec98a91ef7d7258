package com.amazon.cloudauth.logging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes text safe to log.
 */
public final class LogSanitizer {

    private LogSanitizer() {
    }

    /**
     * A short identifier of a token that cannot be turned back into it: the first 12 hex digits
     * of its SHA-256.
     */
    public static String getTokenIdentifier(final String token) {
        if (token == null) {
            return "null";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("sha256:");
            for (int i = 0; i < 6; i++) {
                id.append(String.format("%02x", digest[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text with CR, LF and other control characters replaced by '_', so it cannot forge log
     * lines.
     */
    public static String sanitize(final String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().forEach(c -> out.appendCodePoint(Character.isISOControl(c) ? '_' : c));
        return out.toString();
    }
}
