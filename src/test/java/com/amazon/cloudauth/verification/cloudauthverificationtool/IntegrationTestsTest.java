package com.amazon.cloudauth.verification.cloudauthverificationtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.verification.cloudauthverificationtool.exceptions.InvalidInputException;
import com.amazon.cloudauth.verification.cloudauthverificationtool.lambda.CATVETHandler;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.CredentialProvider;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ServiceFramework;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.opentest4j.AssertionFailedError;

import standin.AuthServer;
import standin.OdinDaemon;
import standin.ServiceStandIn;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntegrationTestsTest {

    /**
     * Printed when a run reaches its end; its presence shows the tool did not stop partway.
     */
    private static final String BANNER = "CATVET finished running";
    @TempDir static Path dir;
    private static AuthServer auth;
    private static ServiceStandIn service;
    private static ServiceStandIn openService;
    private static OdinDaemon odin;

    @BeforeAll
    static void start() throws Exception {
        auth = new AuthServer(0);
        service = new ServiceStandIn("Svc", auth, 0, false);
        // Same service name as the other service, with the last flag true; test 2 shows this one
        // answers 200 where 401 is expected.
        openService = new ServiceStandIn("Svc", auth, 0, true);
        Path materials = dir.resolve("materials.txt");
        // Materials under the name odin.set, which the BSF run passes with -m; the daemon below is
        // given this file and port 2009.
        Files.writeString(materials, "odin.set Principal 1 AKIDODIN\nodin.set Credential 1 odin-secret\n");
        odin = new OdinDaemon(materials, 2009);
        // An ini credentials file with a default profile, read by the TURTLE provider through
        // -tfp.
        Files.writeString(dir.resolve("credentials"), "[default]\naws_access_key_id = AKIDT\naws_secret_access_key = s\n");
        // Points the S3 client at the temp directory, so uploaded records land under dir/s3, where
        // record() looks.
        System.setProperty("s3.local.dir", dir.resolve("s3").toString());
    }

    @AfterAll
    static void stop() {
        service.stop();
        openService.stop();
        auth.stop();
        odin.stop();
    }

    /**
     * Builds the shared command line; the endpoint ends in /Get for AREST and / otherwise, and any
     * extra options are appended after it.
     */
    private static String[] args(ServiceStandIn target, String framework, String... more) {
        // The -i value is a JSON member without braces; the tool wraps it, as the CORAL body check
        // in the last test shows.
        List<String> args = Stream.of("-sf", framework, "-n", "com.example", "-s", "Svc", "-op", "Get", "-op2", "Put",
                "-i", "\"input\":\"hello\"", "-is", auth.getIssuer(), "-e",
                "https://localhost:" + target.getPort() + (framework.equals("AREST") ? "/Get" : "/")).collect(Collectors.toList());
        args.addAll(List.of(more));
        return args.toArray(new String[0]);
    }

    /**
     * TURTLE credential options: the credentials file written in start() and the role to assume.
     */
    private static String[] turtle() {
        return new String[] {"-cp", "TURTLE", "-tfp", dir.resolve("credentials").toString(), "-a", "arn:aws:iam::1:role/R"};
    }

    /**
     * Runs main with System.out swapped for a buffer and returns what it printed; the finally
     * restores the real stream even when main throws, so a failure from the tool still reaches the
     * caller.
     */
    private static String run(String[] args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            IntegrationTests.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns the most recently modified regular file under the bucket folder for Svc, which is
     * the last record uploaded.
     */
    private static String record() throws Exception {
        // try-with-resources closes the walk stream, which holds open directory handles.
        try (Stream<Path> files = Files.walk(dir.resolve("s3/catvet-instrumentation/Svc"))) {
            // get() throws NoSuchElementException when no record has been written yet.
            Path newest = files.filter(Files::isRegularFile).max((a, b) -> a.toFile().lastModified() < b.toFile().lastModified() ? -1 : 1).get();
            return Files.readString(newest);
        }
    }

    @Test
    @Order(1)
    void allStepsPassForEveryFramework() throws Exception {
        String coral = run(args(service, "CORAL", turtle()));
        assertTrue(coral.contains("Step9: Sending a request with correct Bearer Token") && coral.contains(BANNER), coral);
        String record = record();
        // Each check is recorded as an object with an id and a status; the record must name the
        // framework and contain no failure.
        assertTrue(record.contains("\"sf\":\"CORAL\"") && record.contains("{\"id\":\"successfulTest\",\"status\":\"SUCCESS\""), record);
        assertFalse(record.contains("FAIL"), record);

        assertTrue(run(args(service, "AREST", turtle())).contains(BANNER));
        // The BSF run takes ODIN credentials from the materials set odin.set instead of a
        // credentials file.
        String bsf = run(args(service, "BSF", "-cp", "ODIN", "-m", "odin.set", "-a", "arn:aws:iam::1:role/R"));
        // For BSF the tool reports a 403 response as a successful result.
        assertTrue(bsf.contains("Results: Svc.Get done") && bsf.contains("Successfully get a response with status code 403"), bsf);
    }

    @Test
    @Order(2)
    void aServiceThatLetsEverythingThroughFails() throws Exception {
        // Without -ctnc, the tool stops at the first failed check by throwing the
        // AssertionFailedError out of main, because the request without auth got 200 instead of
        // 401.
        AssertionFailedError failure = assertThrows(AssertionFailedError.class, () -> run(args(openService, "CORAL", turtle())));
        assertEquals("expected: <401> but was: <200>", failure.getMessage());
        // With -ctnc added after the TURTLE options, the run logs the failure and still reaches
        // the banner.
        String goOn = run(args(openService, "CORAL", Stream.concat(Stream.of(turtle()), Stream.of("-ctnc")).toArray(String[]::new)));
        assertTrue(goOn.contains("Expected status code: <401> but was: <200>") && goOn.contains(BANNER), goOn);
        // The record of that second run marks noAuthTest as FAIL, with errors naming the step.
        assertTrue(record().contains("{\"id\":\"noAuthTest\",\"status\":\"FAIL\",\"errors\":[{\"step\":\"noAuthTest\""), record());
    }

    @Test
    @Order(3)
    void badArgumentsPrintTheUsageAndRunNothing() throws Exception {
        // An unknown framework name is refused before any step runs, and the usage text is
        // printed.
        String unknown = run(args(service, "SOAP", turtle()));
        assertTrue(unknown.contains("USAGE: java -jar") && !unknown.contains("Step1"), unknown);
        // A command line missing most options also prints the usage and runs no step.
        String missing = run(new String[] {"-sf", "CORAL", "-e", "https://localhost/"});
        assertTrue(missing.contains("USAGE: java -jar") && !missing.contains("Step1"), missing);
    }

    @Test
    @Order(4)
    void lambdaHandlerRunsTheSameSteps() throws Exception {
        // The same settings as an AREST command line, set on ToolConfig through setters and public
        // fields.
        ToolConfig config = new ToolConfig();
        config.setServiceFramework(ServiceFramework.AREST);
        config.setServiceName("Svc");
        config.setEndPoint(URI.create("https://localhost:" + service.getPort() + "/Get"));
        config.setOperation("Get");
        config.input = "hello";
        config.issuer = URI.create(auth.getIssuer());
        config.setCredentialProvider(CredentialProvider.TURTLE);
        config.turtleFilePath = dir.resolve("credentials").toString();
        config.awsArn = "arn:aws:iam::1:role/R";
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // The handler also writes to System.out, so its output is captured the same way as in
            // run().
            new CATVETHandler().handleRequest(config);
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains(BANNER), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void tokenPredictionAndCoralRequests() throws Exception {
        // Prediction needs no server: the realm is the service name, and the single scope joins
        // service and operation as shown.
        BearerChallenge predicted = new CloudAuthResource("svc.local", "Svc", "Get")
                .predictBearerChallenge(URI.create("https://auth.local"));
        assertEquals("Svc", predicted.getRealm());
        assertEquals(Set.of("https://aaa.amazon.com/scopes/Svc#Get"), predicted.getScopes());
        assertEquals(URI.create("https://auth.local"), predicted.getIssuer());

        ToolConfig config = new ToolConfig();
        config.serviceFramework = ServiceFramework.CORAL;
        config.serviceName = "Svc";
        config.operation = "Get";
        config.nameSpace = "com.example";
        config.endPoint = URI.create("https://svc.local/");
        config.input = "\"a\":1";
        // The helper keeps this config object, so the later changes to config take effect in later
        // builder calls without a new helper.
        RequestHelper helper = new RequestHelper(config);
        var request = helper.getBaseHttpRequestBuilder().build();
        // For CORAL, X-AMZ-TARGET joins namespace, service and operation with dots.
        assertEquals("com.example.Svc.Get", request.getFirstHeader("X-AMZ-TARGET").getValue());
        // The body puts the input inside braces under Input, next to the namespace-qualified
        // operation and service.
        assertEquals("{\"Operation\": \"com.example#Get\",\"Service\": \"com.example#Svc\",\"Input\": {\"a\":1}}",
                EntityUtils.toString(((org.apache.http.HttpEntityEnclosingRequest) request).getEntity()));
        // Wrapped in braces, this input is not valid JSON, so building the request throws
        // InvalidInputException.
        config.input = "\"a\":";
        assertThrows(InvalidInputException.class, helper::getBaseHttpRequestBuilder);
        config.input = "{}";
        config.nameSpace = null;
        assertThrows(InvalidInputException.class, helper::getBaseHttpRequestBuilder);
        config.serviceFramework = ServiceFramework.BSF;
        config.nameSpace = "com.example";
        // For BSF the Host header is the host name of the endpoint.
        assertEquals("svc.local", helper.getBaseHttpRequestBuilder().build().getFirstHeader("Host").getValue());
    }
}
