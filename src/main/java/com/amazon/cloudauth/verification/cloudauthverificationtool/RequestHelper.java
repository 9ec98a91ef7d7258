/*
 * Builds Apache HttpClient request builders for calls to a service, and fetches bearer tokens for
 * those calls, using only the ToolConfig held in its single field. getBaseHttpRequestBuilder
 * chooses the body by serviceFramework. BSF gets a datagram-serialized byte payload with fixed
 * headers. Coral and AREST get a UTF-8 string body: Coral wraps the input in an
 * Operation/Service/Input JSON envelope with an X-AMZ-TARGET header, and AREST adds user headers.
 * getBearerCredentials resolves a credential source and asks a CloudAuth token retriever for a
 * token scoped to the endpoint host, service and given operation.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool;

import amazon.odin.awsauth.OdinAWSCredentialsProvider;
import amazon.platform.clienttoolkit.util.DatagramConverter;
import amazon.platform.clienttoolkit.util.TibrvdDatagramConverter;

import com.amazon.aaa.tls.AaaTlsKeyManager;
import com.amazon.cloudauth.BearerCredentials;
import com.amazon.cloudauth.client.CloudAuthClient;
import com.amazon.cloudauth.client.CloudAuthCredentials;
import com.amazon.cloudauth.verification.cloudauthverificationtool.exceptions.InvalidInputException;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.CredentialProvider;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ServiceFramework;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ToolUtility;
import com.amazonaws.auth.AWSSessionCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;

import java.beans.ConstructorProperties;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.http.Header;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * RequestHelper Class to build http request builder and other helper functions
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"toolConfig"})))
public final class RequestHelper {
    // Lombok's @NonNull on this field makes the generated constructor throw NullPointerException
    // for a null config. Every method reads its settings from here at call time, so values changed
    // through ToolConfig setters after construction are seen by later calls.
    @NonNull
    private final ToolConfig toolConfig;
    // Content-Type sent on every BSF request; toolConfig.contentType is not consulted on that
    // path.
    private static final String TIBCO_CONTENT = "application/x-tibrv-bytes";

    /**
     * Build an http baseRequestBuilder
     * The http base request builder will contain all the data for a header and body
     * @return the base request Builder object.
     * @throws DatagramConverter.EncodingException for tibco serialization step
     */
    public RequestBuilder getBaseHttpRequestBuilder() throws DatagramConverter.EncodingException, IOException {
        // Only BSF takes the datagram path; CORAL, AREST and any other framework value fall
        // through to the string-body builder.
        if (toolConfig.serviceFramework.equals(ServiceFramework.BSF)) {
            return buildBSFHttpRequestBuilder();
        }
        return buildCoralArestHttpRequestBuilder();
    }

    /**
     * Build the request body for coral and arest services
     * @return the base request builder
     */
    private RequestBuilder buildCoralArestHttpRequestBuilder() {
        RequestBuilder requestBuilder = RequestBuilder.create(toolConfig.httpMethod);
        String input = toolConfig.input;
        // JSON repair and validation run only for Coral with a Content-Type exactly equal to
        // application/json; other content types and AREST send the input unchanged. Example: input
        // "a":1 lacks braces and becomes {"a":1} before validation.
        if (toolConfig.serviceFramework == ServiceFramework.CORAL && toolConfig.contentType.equals("application/json")) {
            if (!input.startsWith("{") || !input.endsWith("}")) {
                input = "{" + input + "}";
            }
            if (!ToolUtility.isJSONValid(input)) {
                throw new InvalidInputException("Not a valid Json String: " + input);
            }
        }
        // When set, the override replaces the service name in the Coral target header and
        // envelope; token fetching in getBearerCredentials still uses serviceName.
        String serviceName = toolConfig.serviceNameOverride == null ? toolConfig.serviceName : toolConfig.serviceNameOverride;
        String entity = input;
        if (toolConfig.serviceFramework == ServiceFramework.CORAL) {
            // Coral needs the namespace for both the target header and the envelope, so a null or
            // empty one fails before any header is added.
            if (toolConfig.nameSpace == null || toolConfig.nameSpace.isEmpty()) {
                throw new InvalidInputException("Please provide the namespace of " + serviceName);
            }
            requestBuilder.addHeader("X-AMZ-TARGET",
                    generateCoralXAmzTargetHeader(toolConfig.nameSpace, toolConfig.operation, serviceName));
            // Builds the envelope by text concatenation. Example: namespace ns, operation Op,
            // service Svc and input {"a":1} give the entity {"Operation": "ns#Op","Service":
            // "ns#Svc","Input": {"a":1}}.
            String coralInput = generateCoralInput(toolConfig.nameSpace, toolConfig.operation, serviceName) + String.format("\"Input\": %s", input);
            entity = "{" + coralInput + "}";
        }
        // Custom --headers are applied only for AREST; Coral and BSF requests ignore them.
        if (toolConfig.serviceFramework == ServiceFramework.AREST) {
            if (!toolConfig.headers.isEmpty()) {
                getHttpHeaders().forEach(requestBuilder::addHeader);
            }
        }
        // Content-Type is added after any custom headers with addHeader, which appends rather than
        // replaces an existing header of that name.
        requestBuilder.setUri(toolConfig.endPoint).addHeader("Content-Type", toolConfig.contentType)
                .setEntity(new StringEntity(entity, StandardCharsets.UTF_8));
        return requestBuilder;
    }

    // Turns each "Name: value" string into a header by splitting at the first colon and trimming
    // both sides, so "X-Id : a:b" yields name X-Id and value a:b. A string with no colon throws
    // InvalidInputException, which aborts the whole list; an empty list yields no headers.
    private List<Header> getHttpHeaders() {
        List<Header> headers = new ArrayList<>();
        for (String header: toolConfig.headers) {
            int idx = header.indexOf(":");
            if (idx == -1) {
                throw new InvalidInputException("Invalid Header Parameter: " + header);
            }
            headers.add(new BasicHeader(header.substring(0,idx).trim(), header.substring(idx+1).trim()));
        }
        return headers;
    }

    /**
     * Return bearer credentials from CredentialProvider
     * @param operationName operation name to fetch a token for
     * @return token to be used for Authorization: Bearer [token]
     */
    public BearerCredentials getBearerCredentials(String operationName) {
        // Progress goes to standard output. Credentials are resolved again on each call, so every
        // token request builds a new client and credential provider.
        System.out.println(String.format("Trying to fetch a token for %s.%s ...", toolConfig.serviceName, operationName));
        CloudAuthClient cloudAuthClient = new CloudAuthClient(toolConfig.issuer,
                getCloudAuthCredentials());
        // The resource is scoped to the endpoint's host, the unoverridden serviceName and the
        // caller-supplied operation, which need not be toolConfig.operation.
        CloudAuthResource cloudAuthResource = new CloudAuthResource(
                toolConfig.endPoint.getHost(), toolConfig.serviceName, operationName
        );
        CloudAuthTokenRetriever cloudAuthTokenRetriever = new CloudAuthTokenRetriever(
                cloudAuthClient, cloudAuthResource
        );
        return cloudAuthTokenRetriever.getTokenWithPrediction(toolConfig.issuer);
    }


    /**
     * Generate X-Amz-Target header for coral services
     * The format of the X-Amz-Target is NameSpace.ServiceName.OperationName
     * For example, the example table table X-Amz-target is
     * NameSpace: com.amazonaws.cms.tablemanagement
     * serviceName: Tables_20160425
     * operation: ListTables
     * X-Amz-Target: com.amazonaws.cms.tablemanagement.Tables_20160425.ListTables
     */
    private String generateCoralXAmzTargetHeader(String nameSpace, String operationName, String serviceName) {
        // Joins namespace, service and operation with dots, in that order, even though the
        // parameters are declared namespace, operation, service.
        return String.format("%s.%s.%s", nameSpace, serviceName, operationName);
    }

    /**
     * Generate Coral input that should be parsed into json and append to the input json body
     */
    private String generateCoralInput(String nameSpace, String operationName, String serviceName) {
        // Produces a fragment ending in a comma so the caller can append the "Input" member
        // directly; the namespace prefixes both the operation and the service, separated by #.
        return String.format("\"Operation\": \"%s#%s\",\"Service\": \"%s#%s\",", nameSpace, operationName, nameSpace, serviceName);
    }

    /**
     * Get credentials for bearer credentials
     * @return CloudAuthCredentials
     */
    private CloudAuthCredentials getCloudAuthCredentials() {
        // In a lambda environment, use the default AWS credentials provider chain
        if (ToolUtility.isLambdaEnvironment()) {
           // Inside Lambda, credentialProvider is not consulted at all; only region is taken from
           // the config.
           return new CloudAuthCredentials.AwsCredentials(
                            DefaultAWSCredentialsProviderChain.getInstance(),
                            toolConfig.region);
        }
        // Outside Lambda the configured provider decides: AAATLS and ODIN are matched exactly, and
        // any other value, null included, falls through to Turtle.
        if (toolConfig.credentialProvider == CredentialProvider.AAATLS) {
            return getCloudAuthCredentialsWithAAATLS();
        } else if (toolConfig.credentialProvider ==  CredentialProvider.ODIN) {
            return getCloudAuthCredentialsWithOdin();
        } else {
            return getCloudAuthCredentialsWithTurtle();
        }
    }

    // Reads the named profile from the Turtle file path as base credentials, then uses them to
    // assume awsArn through STS in the configured region. The returned provider supplies the
    // assumed-role session, not the profile keys.
    private CloudAuthCredentials getCloudAuthCredentialsWithTurtle() {
        ProfileCredentialsProvider profileCredentialsProvider = new ProfileCredentialsProvider(
                toolConfig.getTurtleFilePath(),
                toolConfig.getTurtleProfileName());

        AWSSecurityTokenService sts = AWSSecurityTokenServiceClientBuilder.standard()
                .withCredentials(profileCredentialsProvider)
                .withRegion(toolConfig.region)
                .build();
        // Both STS-based paths use the same fixed session name, so only the base credentials
        // differ between Turtle and Odin.
        AWSSessionCredentialsProvider
                credentialsProvider = new STSAssumeRoleSessionCredentialsProvider.Builder(
                        toolConfig.awsArn, "ResourceServerSession")
                .withStsClient(sts)
                .build();

        return new CloudAuthCredentials.AwsCredentials(
                credentialsProvider,
                toolConfig.region);
    }

    // Uses a default-built AaaTlsKeyManager as the only key manager, so authentication is by
    // client certificate and neither region nor awsArn is read.
    private CloudAuthCredentials getCloudAuthCredentialsWithAAATLS() {
        KeyManager[] keyManager = new KeyManager[] {new AaaTlsKeyManager.Builder().build()};
        return new CloudAuthCredentials.ClientCertificate(keyManager);
    }


    // Same assume-role flow as the Turtle path, but the base credentials come from the configured
    // Odin material set.
    private CloudAuthCredentials getCloudAuthCredentialsWithOdin() {
        OdinAWSCredentialsProvider odinAWSCredentialsProvider =
                new OdinAWSCredentialsProvider(toolConfig.odinMaterialSet);

        AWSSecurityTokenService sts = AWSSecurityTokenServiceClientBuilder.standard()
                .withCredentials(odinAWSCredentialsProvider)
                .withRegion(toolConfig.region)
                .build();

        AWSSessionCredentialsProvider
                credentialsProvider = new STSAssumeRoleSessionCredentialsProvider.Builder(
                toolConfig.awsArn, "ResourceServerSession")
                .withStsClient(sts)
                .build();

        return new CloudAuthCredentials.AwsCredentials(
                credentialsProvider,
                toolConfig.region);
    }

    /**
     * Build a tibco service request
     * @return the request builder for the tibco service
     */
    private RequestBuilder buildBSFHttpRequestBuilder() throws DatagramConverter.EncodingException, IOException {
        String hostName  = toolConfig.endPoint.getHost();
        int port = toolConfig.endPoint.getPort();
        RequestBuilder requestBuilder = RequestBuilder.create(toolConfig.httpMethod);
        requestBuilder.setUri(toolConfig.endPoint)
                .addHeader("Content-Type", TIBCO_CONTENT)
                .addHeader("Host", port == -1 ? hostName : hostName + ":" +  port)
                .addHeader("X-Amazn-Tibco-Encoding", "UTF-8")
                .addHeader("Accept-Encoding", "UTF-8")
                .setEntity(new ByteArrayEntity(getPayload()));
        return requestBuilder;
    }

    /**
     * Construct the payload for a tibco service
     * The tibco service requires a custom serialization to AMAZON Datagram
     * @return byte[] : the bytes for the request payload serialization
     * @throws DatagramConverter.EncodingException for bad character encoding
     * @throws IOException
     */
    private byte[] getPayload() throws DatagramConverter.EncodingException, IOException {
        // Assembles the datagram map. Args holds one map with the raw input, and Service and
        // Method come from serviceName and operation with no override. Shared carries fixed
        // version fields, and Metadata a fixed tag. The input is neither wrapped nor validated
        // here.
        Map<String, Object> payload = new HashMap<>();

        List argsList = new ArrayList<>();
        Map inputMap = new HashMap<>();
        inputMap.put("input", toolConfig.input);
        argsList.add(inputMap);

        Map metadata = new HashMap<>();
        metadata.put("metadata", "catvet");

        payload.put("Args", argsList);
        payload.put("Service", toolConfig.serviceName);
        payload.put("Method", toolConfig.operation);

        Map<String, String> sharedArgs = new HashMap<>();
        sharedArgs.put("*InterfaceVersion*", "1.0");
        sharedArgs.put("*CodigoProtocol*", "1.1");
        payload.put("Shared", sharedArgs);
        payload.put("Metadata", metadata);
        // Serializes the whole map into an in-memory buffer with UTF-8 string encoding; an
        // encoding problem surfaces as DatagramConverter.EncodingException.
        final ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
        final DatagramConverter converter = new TibrvdDatagramConverter();
        converter.serialize(contentOut, payload, "UTF-8");

        return contentOut.toByteArray();
    }
}
