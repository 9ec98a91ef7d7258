package com.amazon.cloudauth.util;

/**
 * Utility methods for strings.
 */
public class StringUtils {

    private static boolean isNullOrEmpty(final String str, final boolean trim) {
        return str == null || (trim ? str.trim().isEmpty() : str.isEmpty());
    }

    /**
     * Returns whether the string is null or empty.
     * <p>
     * The string is not trimmed before the emptiness check.
     *
     * @param str The string to check.
     * @return {@code true} if the string is {@code null} or empty, or
     *         {@code false} if the string is not {@code null} and not empty (<b>without trimming it</b>).
     */
    public static boolean isNullOrEmpty(final String str) {
        // No trimming here, so " " gives false.
        return isNullOrEmpty(str, false);
    }


    /**
     * Returns whether the string is not null and is not empty.
     *
     * @param str The string to check.
     * @return {@code true} if the string is not {@code null} and not empty,
     *         or {@code false} if the string is {@code null} or empty.
     */
    public static boolean notNullOrEmpty(final String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * Returns whether the string is null, empty or only contains whitespaces.
     *
     * @param str The string to check.
     * @return {@code true} if the string is null, empty or only contains whitespaces,
     *         or {@code false} if the string is not null and not empty and is not only made of whitespaces.
     */
    public static boolean isNullEmptyOrWhitespace(final String str) {
        // With trimming, " \t" and null both give true, and " a " gives false.
        return isNullOrEmpty(str, true);
    }

    /**
     * Check the string is not null, not empty and not only made of whitespaces.
     *
     * @param str The string to check.
     * @return {@code false} if the string is null, empty or only contains whitespaces,
     *         or {@code true} if the string is not null and not empty and is not only made of whitespaces.
     */
    public static boolean notNullEmptyOrWhitespace(final String str) {
        return !isNullEmptyOrWhitespace(str);
    }
}
