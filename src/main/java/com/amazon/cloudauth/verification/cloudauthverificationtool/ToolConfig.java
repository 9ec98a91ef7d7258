/*
 * Holds every command-line option for the tool; JCommander fills the fields from their @Parameter
 * annotations, and field initializers act as defaults when a flag is absent. RequestHelper reads
 * the package-private fields directly, while the getters and setters expose the same values to
 * other code. toString lists each option on its own line but never prints the input value.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool;

import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.CredentialProvider;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ServiceFramework;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.converters.URIConverter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class ToolConfig {
    /**
     * Marked required, so JCommander rejects a command line without this flag; the CORAL default
     * only applies when the object is built and used without parsing.
     */
    @Parameter(names = {"--serviceFramework", "-sf"}, converter = ServiceFramework.ServiceFrameworkConverter.class, required = true)
    ServiceFramework serviceFramework = ServiceFramework.CORAL;

    /**
     * Consulted only outside Lambda; the ODIN default selects Odin-based STS credentials unless
     * another provider is named.
     */
    @Parameter(names = {"--credentialProvider", "-cp"}, converter = CredentialProvider.CredentialProviderConverter.class, required = false)
    CredentialProvider credentialProvider = CredentialProvider.ODIN;

    /**
     * Used for the BSF Service field and for the bearer-token resource, and for Coral unless
     * serviceNameOverride is set.
     */
    @Parameter(names = {"--service", "-s"}, required = true)
    String serviceName;

    /**
     * Optional; when null, the Coral and AREST builder falls back to serviceName.
     */
    @Parameter(names = {"--serviceNameOverride", "-sno"}, required = false)
    String serviceNameOverride;

    /**
     * Converted from text by URIConverter; its host scopes bearer tokens and, with its port, forms
     * the BSF Host header.
     */
    @Parameter(names = {"--endpoint", "-e"}, required = true, converter = URIConverter.class)
    URI endPoint;

    /**
     * Optional to the parser, but the Coral builder throws InvalidInputException when it is null
     * or empty.
     */
    @Parameter(names = {"--namespace", "-n"}, required = false)
    String nameSpace;

    @Parameter(names = {"--operation", "-op"}, required = true)
    String operation;

    /**
     * Defaults to an empty string rather than null, so toString shows a blank value when the flag
     * is absent.
     */
    @Parameter(names = {"--operation2", "-op2"}, required = false)
    String operation2 = "";

    /**
     * Raw request body text: wrapped and validated as JSON for Coral with application/json, sent
     * unchanged for AREST, and placed inside Args for BSF.
     */
    @Parameter(names = {"--input", "-i"}, required = true)
    String input;

    /**
     * Passed to RequestBuilder.create for every framework, so a value such as GET or PUT changes
     * the method even for BSF.
     */
    @Parameter(names = {"--httpMethod", "-h"}, required = false)
    String httpMethod = "POST";

    /**
     * Compared with String.equals, so only an exact application/json triggers the Coral JSON
     * checks; BSF sends its own content type instead.
     */
    @Parameter(names = {"--contentType", "-ct"}, required = false)
    String contentType = "application/json";

    /**
     * Used both to build the CloudAuth client and in the token retrieval call.
     */
    @Parameter(names = {"--issuer", "-is"}, converter = URIConverter.class, required = false)
    URI issuer = URI.create("https://oauth.issuer.example");

    /**
     * Read only when credentialProvider is ODIN outside Lambda.
     */
    @Parameter(names = {"--odinMaterialSet", "-m"}, required = false)
    String odinMaterialSet;

    /**
     * File path and profile name are used only by the Turtle path; the profile defaults to
     * "default".
     */
    @Parameter(names = {"--turtleFilePath", "-tfp"}, required = false)
    String turtleFilePath;

    @Parameter(names = {"--turtleProfileName", "-tpn"}, required = false)
    String turtleProfileName = "default";

    /**
     * Region for the STS client and for the CloudAuth AWS credentials, including on the Lambda
     * path; the AAATLS path does not use it.
     */
    @Parameter(names = {"--region", "-r"}, required = false)
    String region = "us-west-2";

    /**
     * Role assumed through STS by the Odin and Turtle paths.
     */
    @Parameter(names = {"--awsArn", "-a"}, required = false)
    String awsArn;

    @Parameter(names = {"--clientName", "-c"}, required = false)
    String clientName;

    /**
     * arity 1 makes this flag take an explicit value, as in -in false; without it, JCommander
     * would treat the flag as a switch that can only set true.
     */
    @Parameter(names = {"--allowInstrumentation", "-in"}, required = false, arity = 1)
    Boolean allowInstrumentation = true;

    /**
     * Without arity, giving -v alone sets this to true.
     */
    @Parameter(names = {"--verbose", "-v"}, required = false)
    Boolean verbose = false;

    @Parameter(names = {"--continueThroughNegativeCloudAuthTests", "-ctnc"}, required = false)
    Boolean continueThroughNegativeCloudAuthTests = false;

    /**
     * JCommander adds one entry per -H occurrence. Entries use the Name: value form parsed by
     * RequestHelper and apply only to AREST requests.
     */
    @Parameter(names = {"--headers", "-H"}, required = false)
    List<String> headers = new ArrayList<>();

    @Override
    public String toString() {
        // Each line ends with %n, the platform line separator; input is replaced by a fixed
        // placeholder so its value never appears.
        return
                String.format("serviceFramework: %s%n", serviceFramework) +
                String.format("credentialProvider: %s%n", credentialProvider) +
                String.format("serviceName: %s%n", serviceName) +
                String.format("serviceNameOverride: %s%n", serviceNameOverride) +
                String.format("endPoint: %s%n", endPoint) +
                String.format("nameSpace: %s%n", nameSpace) +
                String.format("operation: %s%n", operation) +
                String.format("operation2: %s%n", operation2) +
                String.format("input: Not Displayed.%n") +
                String.format("httpMethod: %s%n", httpMethod) +
                String.format("contentType: %s%n", contentType) +
                String.format("issuer: %s%n", issuer) +
                String.format("odinMaterialSet: %s%n", odinMaterialSet) +
                String.format("turtleFilePath: %s%n", turtleFilePath) +
                String.format("turtleProfileName: %s%n", turtleProfileName) +
                String.format("region: %s%n", region) +
                String.format("awsArn: %s%n", awsArn) +
                String.format("clientName: %s%n", clientName) +
                String.format("allowInstrumentation: %s%n", allowInstrumentation) +
                String.format("verbose: %s%n", verbose.toString()) +
                String.format("headers: %s%n", headers.toString()) +
                String.format("continueThroughNegativeCloudAuthTests: %s%n", continueThroughNegativeCloudAuthTests);
    }

    /**
     * Plain accessors over the fields above. Getters return the stored objects themselves, so the
     * headers list returned here is the same list RequestHelper iterates.
     */
    public ServiceFramework getServiceFramework() {
        return serviceFramework;
    }

    public CredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceNameOverride() {
        return serviceNameOverride;
    }

    public URI getEndPoint() {
        return endPoint;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getOperation() {
        return operation;
    }

    public String getOperation2() {
        return operation2;
    }

    public String getInput() {
        return input;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public URI getIssuer() {
        return issuer;
    }

    public String getOdinMaterialSet() {
        return odinMaterialSet;
    }

    public String getTurtleFilePath() {
        return turtleFilePath;
    }

    public String getTurtleProfileName() {
        return turtleProfileName;
    }

    public String getRegion() {
        return region;
    }

    public String getAwsArn() {
        return awsArn;
    }

    public String getClientName() {
        return clientName;
    }

    public Boolean getAllowInstrumentation() {
        return allowInstrumentation;
    }

    public Boolean getVerbose() {
        return verbose;
    }

    public Boolean getContinueThroughNegativeCloudAuthTests() {
        return continueThroughNegativeCloudAuthTests;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void setServiceFramework(ServiceFramework serviceFramework) {
        this.serviceFramework = serviceFramework;
    }

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceNameOverride(String serviceNameOverride) {
        this.serviceNameOverride = serviceNameOverride;
    }

    public void setEndPoint(URI endPoint) {
        this.endPoint = endPoint;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setOperation2(String operation2) {
        this.operation2 = operation2;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setIssuer(URI issuer) {
        this.issuer = issuer;
    }

    public void setOdinMaterialSet(String odinMaterialSet) {
        this.odinMaterialSet = odinMaterialSet;
    }

    public void setTurtleFilePath(String turtleFilePath) {
        this.turtleFilePath = turtleFilePath;
    }

    public void setTurtleProfileName(String turtleProfileName) {
        this.turtleProfileName = turtleProfileName;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAwsArn(String awsArn) {
        this.awsArn = awsArn;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setAllowInstrumentation(Boolean allowInstrumentation) {
        this.allowInstrumentation = allowInstrumentation;
    }

    public void setVerbose(Boolean verbose) {
        this.verbose = verbose;
    }

    public void setContinueThroughNegativeCloudAuthTests(Boolean continueThroughNegativeCloudAuthTests) {
        this.continueThroughNegativeCloudAuthTests = continueThroughNegativeCloudAuthTests;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list are seen by
     * RequestHelper.
     */
    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }
}
