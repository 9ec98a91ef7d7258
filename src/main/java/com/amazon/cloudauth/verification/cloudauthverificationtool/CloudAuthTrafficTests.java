/*
 * Sends an ordered series of HTTP requests to a configured endpoint to check how it treats
 * CloudAuth bearer tokens: no Authorization header, an empty one, an unparsable token, a malformed
 * token, a token for another operation, and finally a valid token. Each step records its name in
 * the shared TestRunTracker, builds a request from RequestHelper, optionally prints it, and passes
 * it to makeCallAndValidateResponse, which sends it on the shared client and checks the status
 * code. The steps depend on initializeSetup having created the helper and client.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool;

import amazon.platform.clienttoolkit.util.DatagramConverter;
import amazon.platform.clienttoolkit.util.TibrvdDatagramConverter;

import com.amazon.cloudauth.client.constants.Header;
import com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation.TestName;
import com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation.TestRunTracker;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ServiceFramework;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ToolUtility;

import java.io.IOException;
import java.util.Map;

import lombok.Builder;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Assertions;
import org.opentest4j.AssertionFailedError;

//CHECKSTYLE:OFF
@Builder
public class CloudAuthTrafficTests {

    /**
     * Read by every step for the endpoint, operation names, service framework, verbosity and
     * whether a failed check stops the run. The builder can also set requestHelper and client, but
     * initializeSetup replaces both.
     */
    private final ToolConfig toolConfig;
    private RequestHelper requestHelper;
    protected CloseableHttpClient client;
    /**
     * Process-wide tracker fetched once; being static, it is not part of the generated builder.
     */
    private static final TestRunTracker TESTRUNTRACKER = TestRunTracker.getInstance();

    public void cloudAuthTrafficTests() throws DatagramConverter.DecodingException, DatagramConverter.EncodingException, IOException {

        System.out.println();
        System.out.println("############################ CloudAuth Traffic Tests ###########################");
        System.out.println("############## Start verifying server-side CloudAuth configuration #############");
        // Must run before the steps, because requestHelper and client stay null until here unless
        // the builder supplied them.
        initializeSetup();

        // The steps run in a fixed order. With continueThroughNegativeCloudAuthTests off, the
        // first status mismatch throws and the remaining steps do not run.
        noAuthTest();
        noTokenTest();
        unparsableTokenTest();
        malformedTokenTest();
        incorrectTokenTest();
        successfulTest();

        closeHttpClient();
    }

    private void initializeSetup() {
        requestHelper = new RequestHelper(toolConfig);
        client = HttpClientBuilder.create().build();
    }

    public void closeHttpClient() throws IOException {
        client.close();
    }

    public void noAuthTest() throws DatagramConverter.DecodingException, DatagramConverter.EncodingException, IOException {

        TESTRUNTRACKER.updateCurrentStepName(TestName.noAuthTest);
        System.out.println("Step4: Sending a request without Authorization header");
        final RequestBuilder request = requestHelper.getBaseHttpRequestBuilder();
        printRequestIfNeeded(request, false);
        final HttpUriRequest httpRequest = request.build();
        makeCallAndValidateResponse("noAuthTest", httpRequest, 401);
    }

    public void noTokenTest() throws DatagramConverter.DecodingException, DatagramConverter.EncodingException, IOException {

        TESTRUNTRACKER.updateCurrentStepName(TestName.noTokenTest);
        System.out.println("Step5: Sending a request with empty Authorization header");
        final RequestBuilder request = requestHelper.getBaseHttpRequestBuilder();
        // A null value puts the Authorization name on the request with nothing after it. The
        // expected result is again 401.
        request.addHeader(Header.AUTHORIZATION.value(), null);
        printRequestIfNeeded(request, false);
        final HttpUriRequest httpRequest = request.build();
        makeCallAndValidateResponse("noTokenTest", httpRequest, 401);
    }

    public void unparsableTokenTest() throws DatagramConverter.DecodingException, DatagramConverter.EncodingException, IOException {

        TESTRUNTRACKER.updateCurrentStepName(TestName.unparsableTokenTest);
        System.out.println("Step6: Sending a request with unparsable Bearer Token");
        final RequestBuilder request = requestHelper.getBaseHttpRequestBuilder();
        // The two bad tokens differ only by the '$', which falls outside the characters a bearer
        // token may contain. The 'Bearer BSF' used in the next step is well-formed text but not a
        // real token.
        request.addHeader(Header.AUTHORIZATION.value(), "Bearer BS$F");
        printRequestIfNeeded(request, false);
        final HttpUriRequest httpRequest = request.build();
        makeCallAndValidateResponse("unparsableTokenTest", httpRequest, 401);
    }

    public void malformedTokenTest() throws DatagramConverter.DecodingException, DatagramConverter.EncodingException, IOException {

        TESTRUNTRACKER.updateCurrentStepName(TestName.malformedTokenTest);
        System.out.println("Step7: Sending a request with malformed Bearer Token");
        final RequestBuilder request = requestHelper.getBaseHttpRequestBuilder();
        request.addHeader(Header.AUTHORIZATION.value(), "Bearer BSF");
        printRequestIfNeeded(request, false);
        final HttpUriRequest httpRequest = request.build();
        // Coral and AREST services must answer 401 here and every other framework 403. For
        // example, a BSF configuration takes the else branch and expects 403.
        if (toolConfig.serviceFramework == ServiceFramework.CORAL || toolConfig.serviceFramework == ServiceFramework.AREST) {
            makeCallAndValidateResponse("malformedTokenTest", httpRequest, 401);
        } else {
            makeCallAndValidateResponse("malformedTokenTest", httpRequest, 403);
        }
    }

    public void incorrectTokenTest() throws DatagramConverter.DecodingException, DatagramConverter.EncodingException, IOException {

        TESTRUNTRACKER.updateCurrentStepName(TestName.incorrectTokenTest);
        System.out.println("Step8: Sending a request with incorrect Bearer Token");
        // This step needs a second operation to get a token for. When operation2 is empty, the
        // step returns after recording its name and makes no call.
        if (toolConfig.operation2.isEmpty()) {
            System.out.println("Empty OPERATION2_NAME. Skip Step8.\n");
            return;
        }
        final RequestBuilder request = requestHelper.getBaseHttpRequestBuilder();
        // The token is valid but issued for operation2, while the request is the same base request
        // that step 9 expects to succeed with a token for operation. The endpoint should therefore
        // refuse it.
        final String token = requestHelper.getBearerCredentials(toolConfig.operation2).toHeaderString();
        System.out.format("Successfully retrieved a Bearer Token for %s.%s at %s %n", toolConfig.serviceName, toolConfig.operation2, ToolUtility.getTimeNow());
        // The request is printed before the token is attached, so verbose output never contains
        // the token and shows a notice instead.
        printRequestIfNeeded(request, true);
        // Removing first ensures the request carries a single Authorization header, the token just
        // fetched.
        request.removeHeaders(Header.AUTHORIZATION.value());
        request.addHeader(Header.AUTHORIZATION.value(), token);
        final HttpUriRequest httpRequest = request.build();

        if (toolConfig.serviceFramework == ServiceFramework.CORAL || toolConfig.serviceFramework == ServiceFramework.AREST) {
            makeCallAndValidateResponse("incorrectTokenTest", httpRequest, 401);
        } else {
            makeCallAndValidateResponse("incorrectTokenTest", httpRequest, 403);
        }
    }

    public void successfulTest() throws DatagramConverter.DecodingException, DatagramConverter.EncodingException, IOException {

        TESTRUNTRACKER.updateCurrentStepName(TestName.successfulTest);
        System.out.println("Step9: Sending a request with correct Bearer Token");
        final RequestBuilder request = requestHelper.getBaseHttpRequestBuilder();
        final String token = requestHelper.getBearerCredentials(toolConfig.operation).toHeaderString();
        System.out.format("Successfully retrieved a Bearer Token for %s.%s at %s %n", toolConfig.serviceName, toolConfig.operation, ToolUtility.getTimeNow());

        printRequestIfNeeded(request, true);

        request.removeHeaders(Header.AUTHORIZATION.value());
        request.addHeader(Header.AUTHORIZATION.value(), token);
        final HttpUriRequest httpRequest = request.build();
        // This is the only step that expects success: a 200 shows the endpoint accepts a token
        // issued for the configured operation.
        makeCallAndValidateResponse("successfulTest", httpRequest, 200);
    }

    /**
     * Sends the request, prints the response according to framework and verbosity, then asserts
     * the status code. A mismatch is recorded in the tracker under stepName. It is rethrown unless
     * continueThroughNegativeCloudAuthTests is set, in which case only a message is printed. Once
     * execute has returned, the response is closed in the finally block.
     */
    private void makeCallAndValidateResponse(final String stepName, final HttpUriRequest httpRequest,
                                             final int statusCode) throws IOException, DatagramConverter.DecodingException {
        CloseableHttpResponse response;

        System.out.println(String.format("Expecting a response with HTTP Status Code %d", statusCode));
        System.out.println(String.format("Sending out the request at %s", ToolUtility.getTimeNow()));
        // This runs outside the try, so an I/O failure here propagates before there is any
        // response to close.
        response = client.execute(httpRequest);

        try {
            // BSF response bodies are decoded as a Tibrvd datagram into a string map, and only the
            // Results entry is printed, even without verbose. Other frameworks print the status
            // line, headers and body only when verbose is set.
            if (toolConfig.serviceFramework == ServiceFramework.BSF) {
                final DatagramConverter converter = new TibrvdDatagramConverter();
                final Map<String, String> responseMap = converter.deserialize(response.getEntity().getContent(), "UTF-8");
                final String resultMessage = responseMap.get("Results").toString();
                System.out.println("Results: " + resultMessage);
            } else {
                if (toolConfig.verbose) {
                    System.out.println("Response from " + toolConfig.getEndPoint());
                    System.out.println("    Status code: " + response.getStatusLine());
                    printMessageHeadersAndBody(response.getAllHeaders(), response.getEntity(), false);
                }
            }
            try {
                // For example, the malformed-token step on a Coral service expects 401, so a 403
                // reply lands in the catch.
                Assertions.assertEquals(statusCode, response.getStatusLine().getStatusCode());
            } catch (AssertionFailedError e) {
                TESTRUNTRACKER.captureTestCaseErrorResult(stepName, e.getMessage());
                if (!toolConfig.continueThroughNegativeCloudAuthTests) {
                    System.out.println("❗ Please have a look at the FAQ and troubleshooting wiki: "
                            + "https://wiki.example/catvet/FAQ/ " + "\n");
                    throw e;
                }
                System.out.println("❗ Expected status code: <" + statusCode + "> but was: <" + response.getStatusLine().getStatusCode() + ">.");
                System.out.println("Continue CATVET testing... " + "\n");
            }
            // With the flag off, this line is reached only when the assertion passed, because a
            // mismatch has already thrown. With the flag on, no success line is printed even when
            // the code matches.
            if (!toolConfig.continueThroughNegativeCloudAuthTests) {
                System.out.println("✔ Successfully get a response with status code " + statusCode + "\n");
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Builds a throwaway request only to read its headers, and takes the body from the builder's
     * entity.
     */
    private void printRequestIfNeeded(final RequestBuilder request, final boolean hideAuthorizationHeader)
            throws IOException {
        if (toolConfig.verbose) {
            final HttpUriRequest httpRequest = request.build();
            System.out.println("Request to " + toolConfig.getEndPoint());
            printMessageHeadersAndBody(httpRequest.getAllHeaders(), request.getEntity(), hideAuthorizationHeader);
        }
    }

    private void printMessageHeadersAndBody(final org.apache.http.Header[] allHeaders, final HttpEntity entity,
                                            final boolean hideAuthorizationHeader) throws IOException {
        System.out.println("    Headers: ");
        for (final org.apache.http.Header header : allHeaders) {
            System.out.println("      " + header);
        }
        // The flag does not filter the headers. It only adds a notice, so hiding the token depends
        // on callers printing before it is attached.
        if (hideAuthorizationHeader) {
            System.out.println("      " + "Authorization: For security purpose, a valid CloudAuth Bearer Token will not be printed here.");
        }

        System.out.println("    Body: ");
        // Reading the entity consumes a streamed response body. The status check that follows uses
        // only the status line, so it is unaffected.
        final String responseBody = EntityUtils.toString(entity);
        System.out.println("      " + responseBody);

    }
}
