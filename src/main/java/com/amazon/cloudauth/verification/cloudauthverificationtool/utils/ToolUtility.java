package com.amazon.cloudauth.verification.cloudauthverificationtool.utils;

import com.amazon.cloudauth.verification.cloudauthverificationtool.ToolConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for various tools used across the package.
 */
public final class ToolUtility {

    /**
     * Gets catvet tool version and date when the version was updated.
     * @return String tool version and date.
     */
    public static String getToolVersion() {
        // Hard-coded, and showToolConfig prints it at the start of every run, so it must be edited
        // by hand whenever the tool version changes.
        return "catvet v2.5.0 26 September 2019";
    }

    /**
     * Determines if the tool is being run in lambda environment or not.
     * @return True if the tool is being run in lambda environment
     */
    public static boolean isLambdaEnvironment() {
        final String lambdaRoot = System.getenv("LAMBDA_TASK_ROOT");
        final String lambdaFunctionName = System.getenv("AWS_LAMBDA_FUNCTION_NAME");
        // Both variables must be set and non-empty; a shell that exports only one of them is still
        // treated as a non-Lambda run.
        return !isNullOrEmpty(lambdaRoot) && !isNullOrEmpty(lambdaFunctionName);
    }

    /**
     * Null or empty check for String.
     * @param str String to be checked
     * @return True if the string is null or empty
     */
    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Creates JKS trust store, extracting existing internal
     * and external trust stores from jar resource.
     * @param trustStorePath file path to write jks file to
     * @throws KeyStoreException exception during trust store creation
     * @throws CertificateException invalid cert exception during trust store creation
     * @throws NoSuchAlgorithmException invalid algorithm exception during trust store creation
     * @throws IOException exception during trust store creation
     */
    public static void extractTrustStore(final String trustStorePath) throws
            KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // The output file is created, or truncated if it exists, as soon as this stream opens,
        // which is before the key store is read.
        try (InputStream in = ToolUtility.class.getResourceAsStream("/InternalAndExternalTrustStore.jks");
             FileOutputStream trustStore = new FileOutputStream(trustStorePath)) {
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            // The same password is used to load and to store, so the written file opens with the
            // password of the bundled resource.
            keyStore.load(in, "amazon".toCharArray());
            keyStore.store(trustStore, "amazon".toCharArray());
        }
    }

    /**
     * Checks if a given input string is a valid json or not.
     * @param json input string to be checked
     * @return true if input is a valid json; false otherwise
     */
    public static boolean isJSONValid(final String json) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            // Malformed input surfaces as a JsonProcessingException, which is an IOException, so
            // it lands in the catch below and yields false.
            mapper.readTree(json);
        } catch (final IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Get the current time in UTC (GMT).
     * @return String timestamp for current time
     */
    public static String getTimeNow() {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe;
        // output has whole seconds only, with no milliseconds.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The literal 'Z' in the pattern is only correct because the zone is forced to UTC here.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Show the tool configuration used to start this run.
     * @param toolConfig the configuration of the tool
     */
    public static void showToolConfig(final ToolConfig toolConfig) {
        // %n puts a platform line separator before the version, leaving a blank line above the
        // banner.
        System.out.println(String.format("%n%s", getToolVersion()));
        System.out.println(String.format("catvet run beginning %s", getTimeNow()));
        System.out.println("");
        System.out.println("################################ Configuration #################################");
        // toolConfig must be non-null; its toString output forms the whole body of the
        // configuration block.
        System.out.println(toolConfig.toString());
        System.out.println("################################################################################");
    }
}
