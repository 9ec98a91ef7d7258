/*
 * Tests the credential providers against environments built with SystemEnvironment.builder in each
 * test: the environment-variable and static providers, a chain that tries providers in turn, and
 * the container provider served by a local HttpServer. The container test counts the requests the
 * server answers, which shows when the provider reuses credentials it already holds and when it
 * fetches them again.
 */
package com.amazon.cloudauth.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.cloudauth.config.SystemEnvironment;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AwsCredentialsTest {

    @Test
    void environmentVariablesAndStaticProviders() {
        AWSCredentials plain = new EnvironmentVariableCredentialsProvider(SystemEnvironment.builder()
                .with("AWS_ACCESS_KEY_ID", "AKID").with("AWS_SECRET_ACCESS_KEY", "secret").build()).getCredentials();
        assertEquals("AKID", plain.getAWSAccessKeyId());
        AWSCredentials session = new EnvironmentVariableCredentialsProvider(SystemEnvironment.builder()
                .with("AWS_ACCESS_KEY_ID", "AKID").with("AWS_SECRET_ACCESS_KEY", "secret")
                .with("AWS_SESSION_TOKEN", "tok").build()).getCredentials();
        // With AWS_SESSION_TOKEN set, the result must be session credentials, or this cast fails
        // with ClassCastException.
        assertEquals("tok", ((AWSSessionCredentials) session).getSessionToken());
        assertEquals("tok", AwsStaticCredentialsProvider.create(new BasicSessionCredentials("a", "b", "tok"))
                .getCredentials().getSessionToken());
    }

    @Test
    void chainFallsThroughToTheFirstProviderThatAnswers() {
        // No variables at all, so this provider cannot answer and the chain has to move on to the
        // static provider.
        EnvironmentVariableCredentialsProvider empty = new EnvironmentVariableCredentialsProvider(SystemEnvironment.builder().build());
        CredentialsProviderChain chain = new CredentialsProviderChain(empty,
                AwsStaticCredentialsProvider.create(new BasicAwsCredentials("STATIC", "s")));
        assertEquals("STATIC", chain.getCredentials().getAWSAccessKeyId());
        // A chain whose only provider cannot answer throws CredentialException rather than
        // returning null.
        assertThrows(CredentialException.class, () -> new CredentialsProviderChain(empty).getCredentials());
    }

    @Test
    void containerEndpointThroughTheSettingRefreshesNearExpiry() throws Exception {
        // Counts the requests served; each response puts the count into the access key id, so
        // ASIA1, ASIA2 and ASIA3 show which fetch produced the credentials.
        AtomicInteger calls = new AtomicInteger();
        // A one-element array lets the handler lambda read a lifetime the test changes later; it
        // starts at 600 seconds.
        long[] lifetimeSeconds = {600};
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/credentials", exchange -> {
            // Expiration is computed when each request arrives, as now plus lifetimeSeconds, in
            // the ISO-8601 form that Instant.toString gives.
            byte[] body = ("{\"AccessKeyId\":\"ASIA" + calls.incrementAndGet() + "\",\"SecretAccessKey\":\"s\","
                    + "\"Token\":\"t\",\"RoleArn\":\"arn:aws:iam::1:role/r\",\"Expiration\":\""
                    + Instant.now().plusSeconds(lifetimeSeconds[0]) + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            SystemEnvironment env = SystemEnvironment.builder()
                    .with("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI", "/v2/credentials")
                    .with("AWS_CONTAINER_CREDENTIALS_HOST", "127.0.0.1:" + server.getAddress().getPort()).build();
            ContainerCredentialsProvider provider = new ContainerCredentialsProvider(env);
            assertEquals("ASIA1", provider.getCredentials().getAWSAccessKeyId());
            // The second call fetches again even though the first credentials have 600 seconds
            // left, so that lifetime counts as near expiry for the provider.
            assertEquals("ASIA2", provider.getCredentials().getAWSAccessKeyId());
            // With an hour of lifetime, refresh fetches ASIA3, and the next getCredentials reuses
            // it, as the count of 3 below confirms.
            lifetimeSeconds[0] = 3600;
            provider.refresh();
            assertEquals("ASIA3", provider.getCredentials().getAWSAccessKeyId());
            // The role comes from the RoleArn field of the last response.
            assertEquals("arn:aws:iam::1:role/r", provider.getRole().toString());
            assertEquals(3, calls.get());

            // Added to the running server; it answers 404 with no body, which a length of -1
            // gives.
            server.createContext("/v2/missing", exchange -> {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            CredentialException missing = assertThrows(CredentialException.class, () -> new ContainerCredentialsProvider(
                    SystemEnvironment.builder().with("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI", "/v2/missing")
                    .with("AWS_CONTAINER_CREDENTIALS_HOST", "127.0.0.1:" + server.getAddress().getPort()).build()).getCredentials());
            // The message carries the status code and reason between ": " separators.
            assertTrue(missing.getMessage().contains(": 404 Not Found: "), missing.getMessage());
        } finally {
            server.stop(0);
        }
        // With no relative URI set, the provider fails before any request, and its message names
        // the missing variable.
        CredentialException unset = assertThrows(CredentialException.class,
                () -> new ContainerCredentialsProvider(SystemEnvironment.builder().build()).getCredentials());
        assertTrue(unset.getMessage().contains("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI"));
    }
}
