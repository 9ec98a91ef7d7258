/*
 * Opens HTTPS connections with connect and read timeouts read once from system properties at class
 * load, falling back to 5 and 50 seconds. One overload installs a socket factory from a
 * caller-supplied SSLContext. The other keeps the connection's default factory unless the
 * ALL_TRUSTING_CLIENT environment variable is exactly "true", in which case it installs one from a
 * TLSv1.2 context built here. An IOException while opening is rethrown as a RuntimeException.
 */
package com.amazon.cloudauth.client;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class HttpsConnectionBuilder {
    private static final Logger log = LogManager.getLogger(HttpsConnectionBuilder.class);
    private static final int DEFAULT_CONNECT_TIMEOUT = 5_000;
    private static final int DEFAULT_READ_TIMEOUT = 50_000;
    /**
     * Evaluated in the static initializer, so an invalid property value surfaces as
     * ExceptionInInitializerError on first use of the class. Changing the property later has no
     * effect.
     */
    private static final int CONNECT_TIMEOUT = getTimeoutProperty("cloudauth.client.connect.timeout", DEFAULT_CONNECT_TIMEOUT);
    private static final int READ_TIMEOUT = getTimeoutProperty("cloudauth.client.read.timeout", DEFAULT_READ_TIMEOUT);

    public static HttpsURLConnection getHttpsConnection(URL url, SSLContext sslContext) {
        try {
            // The cast throws ClassCastException for a URL whose protocol is not https.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            con.setSSLSocketFactory(sslContext.getSocketFactory());
            return con;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static HttpsURLConnection getHttpsConnection(URL url) {
        try {
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);

            String buildAllTrustingClient = System.getenv("ALL_TRUSTING_CLIENT");
            // Any other value, including an unset variable, leaves the JVM's default SSL socket
            // factory on the connection.
            if ("true".equals(buildAllTrustingClient)) {
                con.setSSLSocketFactory(getAllTrustingSSLContext().getSocketFactory());
            }

            return con;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static SSLContext getAllTrustingSSLContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Trust decisions for this context come from the managers returned by
            // getNoOpTrustManager.
            context.init(null, getNoOpTrustManager(), new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static TrustManager[] getNoOpTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store, so the
            // returned managers check certificates the way the platform default does.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retrieves timeout values set by system property.
     *
     * @param systemPropertyName the name of the system property to access
     * @param defaultValue the default value if the property is not set
     * @return an integer value
     */
    static final int getTimeoutProperty(String systemPropertyName, int defaultValue) {
        String timeoutProperty = System.getProperty(systemPropertyName);
        if (timeoutProperty == null) {
            log.info("{} property not set.  Using default value: {}", systemPropertyName, defaultValue);
            return defaultValue;
        }

        log.info("{} property set to {}.  Using configured value.", systemPropertyName, timeoutProperty);

        try {
            int timeout = Integer.parseInt(timeoutProperty);
            // Zero is accepted, and URLConnection treats a zero timeout as infinite. For example,
            // "2000" gives 2000 ms, while "-1" and "5s" both throw IllegalArgumentException.
            if (timeout < 0) {
                throw new IllegalArgumentException(String.format("%s property with value '%s' is not a valid timeout (must be non-negative).", systemPropertyName, timeoutProperty));
            }

            return timeout;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("%s property with value '%s' is not a valid timeout (must be a valid integer).", systemPropertyName, timeoutProperty));
        }
    }
}
