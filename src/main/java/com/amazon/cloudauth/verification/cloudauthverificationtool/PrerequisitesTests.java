/*
 * Runs the network checks that precede the traffic tests: DNS lookup of the service endpoint and
 * the issuer, a reachability probe of the endpoint, then a TLS handshake with it. Each step first
 * names itself on the tracker so that any captured error is attributed to it. On failure a step
 * records the error, prints guidance and "Stop running.", and rethrows, which ends
 * prerequisitesTest before later steps. When the handshake fails, a second connection that accepts
 * any certificate and host name is opened only to read the server chain and flag self-signed
 * certificates.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool;

import com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation.TestName;
import com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation.TestRunTracker;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ToolUtility;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class PrerequisitesTests {
    /**
     * Supplies endPoint and issuer; it is set once by the constructor and never reassigned.
     */
    private final ToolConfig toolConfig;
    private static final TestRunTracker TESTRUNTRACKER = TestRunTracker.getInstance();

    /**
     * Steps run in a fixed order and each throws on failure, so an unresolvable endpoint, for
     * example, stops the run before the issuer is looked up or any connection is opened.
     */
    public void prerequisitesTest() throws IOException {
        System.out.println("");
        System.out.println("################################## DNS tests ###################################");
        System.out.println("###################### Start verifying Host DNS Resolution #####################");
        System.out.println(String.format("Test beginning %s", ToolUtility.getTimeNow()));
        verifyDnsResolution(toolConfig.endPoint, TestName.verifyDnsResolution_1);
        verifyDnsResolution(toolConfig.issuer, TestName.verifyDnsResolution_2);
        System.out.println("");
        System.out.println("###################### Start verifying Host Accessibility ######################");
        System.out.println(String.format("Test beginning %s", ToolUtility.getTimeNow()));
        verifyHostAccesibility(toolConfig.endPoint);
        System.out.println();
        System.out.println("");
        System.out.println("################################## TLS tests ###################################");
        System.out.println("######################## Start verifying TLS Termination #######################");
        System.out.println(String.format("Test beginning %s", ToolUtility.getTimeNow()));
        verifyTlsTermination(toolConfig.endPoint);
        System.out.println();
    }

    /**
     * Used for both the endpoint and the issuer with distinct TestName values, so the tracker can
     * tell the two lookups apart; only the host part is resolved, and a URI without a host gives
     * null, which getByName resolves to the loopback address.
     */
    void verifyDnsResolution(final URI uri, TestName testName) throws IOException {
        TESTRUNTRACKER.updateCurrentStepName(testName);
        try {
            InetAddress addr = InetAddress.getByName(uri.getHost());
            System.out.println("Step1 succeeded: Find IP address as: " + addr.getHostAddress() + " for " + uri
                    .getHost() + "\n");
        } catch (IOException e) {
            TESTRUNTRACKER.captureTestCaseErrorResult("verifyDnsResolution", e.getMessage());
            System.out.println("Step1 failed: Unable to find IP address for " + uri.getHost() + "\n");
            System.out.println("Please give a valid endpoint, and double check your VPC configuration " +
                                       "if you are running CATVET in Native: " +
                                       "https://wiki.example/bin/view/Dev.CDO/UnifiedAuth/CloudAuth/catvet/FAQ/" +
                                       "#HStep1failed:UnabletofindIPaddressfor3CYOUR_SERVICE_ENDPOINT3E");
            System.out.println("Stop running.");
            throw e;
        }
    }

    /**
     * Resolves the host again and probes it with a 3000 ms timeout; an exception from either call
     * is recorded and rethrown the same way as in the DNS step.
     */
    void verifyHostAccesibility(final URI uri) throws IOException {
        TESTRUNTRACKER.updateCurrentStepName(TestName.verifyHostAccesibility);
        try {
            InetAddress address = InetAddress.getByName(uri.getHost());
            address.isReachable(3000);
            System.out.println("Step2 succeeded: Successfully PINGed " + uri.toString() + "\n");
        } catch (IOException e) {
            TESTRUNTRACKER.captureTestCaseErrorResult("verifyHostAccesibility", e.getMessage());
            System.out.println("Step2 failed: Unable to PING " + uri.toString() + "\n");
            System.out.println("Stop running.");
            throw e;
        }
    }
    private void verifyTlsTermination(final URI uri) throws IOException {
        TESTRUNTRACKER.updateCurrentStepName(TestName.verifyTlsTermination);
        URLConnection urlConnection = uri.toURL().openConnection();
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
            try {
                // connect performs the TLS handshake against the trust store configured in main,
                // so a server certificate that store does not accept fails here.
                httpsConnection.connect();
                System.out.println("Step3 succeeded: TLS handshake succeeded. \n");
            } catch (IOException e) {
                TESTRUNTRACKER.captureTestCaseErrorResult("verifyTlsTermination", e.getMessage());
                System.out.println("Step3 failed: TLS handshake failed: " + e);
                System.out.println("You must first enable TLS to onboard CloudAuth: https" +
                        "://wiki.example/bin/view/Dev.CDO/UnifiedAuth/CloudAuth/Onboarding/Prerequisites#HEnsur" +
                        "eTLSend-to-end");
                // The chain is fetched on a separate connection that skips certificate and host
                // name checks; when that fails too, getBoundCertificate returns an empty list and
                // the loop is simply skipped.
                final List<Certificate> serverCertificates = getBoundCertificate(uri);
                for (final Certificate certificate : serverCertificates) {
                    final String issuer = ((X509Certificate) certificate).getIssuerX500Principal().getName();
                    final String subject = ((X509Certificate) certificate).getSubjectX500Principal().getName();
                    // A certificate counts as self-signed when its issuer and subject names are
                    // identical, e.g. both "CN=service.example"; every certificate in the returned
                    // chain is checked this way.
                    if (issuer.equals(subject)) {
                        System.out.println(uri.toString() + " is using a Self-Signed Certificate!");
                    }
                }
                System.out.println("Stop running.");
                // The original handshake exception is rethrown after the diagnostics, so the
                // caller sees the real cause rather than anything from the second connection.
                throw e;
            } finally {
                if (httpsConnection != null) {
                    httpsConnection.disconnect();
                }
            }
        } else {
            // The printed and recorded message names the host, while the thrown exception carries
            // only a fixed text.
            final String errorMessage = "Step3 failed: Not an HTTPS endpoint " + uri.getHost();
            TESTRUNTRACKER.captureTestCaseErrorResult("verifyTlsTermination", errorMessage);
            System.out.println(errorMessage);
            System.out.println("Stop running.");
            throw new IOException("Not an HTTPS endpoint");
        }
    }

    /**
     * Returns the server chain, peer certificate first as getServerCertificates reports it, or an
     * empty list when no connection can be made; errors are recorded but not rethrown because this
     * only adds detail to a failure already being reported, and the cast holds because it is
     * called only after the https check passed.
     */
    private List<Certificate> getBoundCertificate(final URI uri) {
        try {
            final HttpsURLConnection httpsResponse = (HttpsURLConnection) uri.toURL().openConnection();
            try {
                // Both the socket factory and the host name verifier have to be set before
                // connect; together they let the handshake complete whatever certificate or name
                // the server presents.
                httpsResponse.setSSLSocketFactory(getTrustAllTlsSocketFactory());
                httpsResponse.setHostnameVerifier((s, sslSession) -> true);
                httpsResponse.connect();
                try {
                    return Arrays.asList(httpsResponse.getServerCertificates());
                } finally {
                    httpsResponse.disconnect();
                }
            } finally {
                if (httpsResponse != null) {
                    httpsResponse.disconnect();
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            TESTRUNTRACKER.captureTestCaseErrorResult("getBoundCertificate", e.getMessage());
            System.out.println("The endpoint '" + uri.toString() + "' does not support https");
        } catch (IOException e) {
            TESTRUNTRACKER.captureTestCaseErrorResult("getBoundCertificate", e.getMessage());
            System.out.println("Could not connect to the endpoint '" + uri.toString() + "'");
        }
        return Collections.emptyList();
    }

    /**
     * Builds a socket factory whose trust manager accepts every client and server chain without
     * checks; it is applied only to the connection in getBoundCertificate, so the default factory
     * used by other connections stays unchanged.
     */
    private static SSLSocketFactory getTrustAllTlsSocketFactory() {
        final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null; }
            public void checkClientTrusted(X509Certificate[] certs, String authType) { }
            public void checkServerTrusted(X509Certificate[] certs, String authType) { }
        }
        };
        final SSLContext sc;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            TESTRUNTRACKER.captureTestCaseErrorResult("getTrustAllTlsSocketFactory", e.getMessage());
            throw new IllegalStateException("Could not create permissive tls socket factory.", e);
        }
    }

    /**
     * Maps the constructor parameter to the toolConfig property name for tools that read
     * constructor parameter names through java.beans.
     */
    @ConstructorProperties("toolConfig")
    public PrerequisitesTests(ToolConfig toolConfig) {
        this.toolConfig = toolConfig;
    }
}
