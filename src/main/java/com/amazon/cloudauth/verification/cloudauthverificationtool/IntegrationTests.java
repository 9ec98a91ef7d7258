/*
 * Command-line entry point that parses the arguments into a ToolConfig with JCommander, prints
 * help and stops when parsing fails, and otherwise runs the checks in a fixed order. For the
 * AAATLS credential provider it first runs an external registration script and waits for it. It
 * then extracts a trust store and points the JVM's default TLS settings at it before any
 * connection is made. The prerequisite checks run before the CloudAuth traffic tests, so an
 * IOException from a prerequisite skips the traffic tests, and the finally block still records and
 * uploads instrumentation when that is allowed.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool;

import com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation.TestRunTracker;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.CredentialProvider;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.TestRunEnvironment;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ToolUtility;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.IOException;

@SuppressWarnings("PMD.DoNotUseThreads")
public class IntegrationTests {

    /**
     * Tracker used only in the finally block of main, to record the run environment and upload the
     * collected results.
     */
    private static final TestRunTracker TESTRUNTRACKER = TestRunTracker.getInstance();

    /**
     * Prints the help text to standard output; it is called only when argument parsing fails,
     * after which main returns without running any test, so the flag list here is hand-written and
     * has to be kept in step with the options ToolConfig declares to JCommander.
     */
    private static void usage() {
        System.out.println("catvet \u2013 [C]loud[A]uth [T]raffic [Ve]rification [T]ool");
        System.out.println("See https://wiki.example/bin/view/Dev.CDO/UnifiedAuth/CloudAuth/Tools/catvet/");
        System.out.println();
        System.out.println("Java is required. Please make sure Java has been " +
                "installed and added to PATH.");
        System.out.println();
        // The usage line lists the common flags only; optional ones such as -sno, -ct, -m, -tfp,
        // -H and -v appear only in the detailed list below.
        System.out.println("USAGE: java -jar path/to/CloudAuthVerificationTool.jar" +
                " -sf <service_framwork> -e <service_endpoint> " +
                "-s <service_name> -op <operation_name>" +
                " -n <namespace> -i <input> -h <http_method>" +
                " -op2 <cloudauth_disable_operation>" +
                "-cp <credential_provider> -a <awsArn>" +
                " -is <issuer> -r <region> -c <aaa_applicatoin_name>");
        System.out.println();
        System.out.println("    --serviceFramework | -sf <service_framework>  CORAL/BSF/AREST");
        System.out.println("    --endpoint | -e <https_service_endpoint>  " +
                "Make sure it's a https endpoint. E.g. https://service.example:443. " +
                "For an ARest resource, please provide " +
                "the absolute path. E.g. https://<Service_Endpoint>:8002/<ARest_Resource_PATH>");
        System.out.println("    --service    | -s <AAA_Service_Name>  Service name specified on AAA dashboard.");
        System.out.println("    --serviceNameOverride    | -sno <Coral_Service_Name_Override>  " +
                "(OPTIONAL) Coral Service Name Override.");
        System.out.println("    --operation  | -op <AAA_Operation_Name>  Operation specified on AAA dashboard.");
        System.out.println("    --namespace  | -n <service_namespace>  " +
                "(OPTIONAL) Specify the namespace(defined in coral model) if you are using Coral.");
        System.out.println("    --input | -i <input>  Framework specific input string.");
        System.out.println("    --httpMethod | -h <http_method>  (OPTIONAL) Default: POST.");
        System.out.println("    --contentType | -ct <http_content_type>  (OPTIONAL) Default: application/json.");
        System.out.println("    --operation2 | -op2 <operation2) " +
                "(OPTIONAL) Test operation to retrieve a valid token with insufficient scopes.");
        System.out.println("    --credentialProvider | -cp <CredentialProvider> " +
                "ODIN/AAATLS/TURTLE. " +
                "If you run the tool in Lambda, leave this option default. " +
                "If you use ODIN, you also need to provide the odin material set. " +
                "If you use AAATLS, you need to provide --application(AAA application). " +
                "If you use TURTLE, you need to provide --turtleFilePath.");
        System.out.println("    --odinMaterialSet | -m <Odin material set.> Odin material set for the service.");
        System.out.println("    --turtleFilePath | -tfp <Turtle File Path.>" +
                "  (OPTIONAL) Path to the Turtle Credentials file.");
        System.out.println("    --turtleProfileName | -tpn <Turtle Profile Name.> " +
                "(OPTIONAL) Turtle Credentials Profile name. Defaults to \"default\". ");
        System.out.println("    --awsArn | -a <AWS Arn> (OPTIONAL) Need only if you choose ODIN or TURTLE as Credential Provider.");
        System.out.println("    --issuer | -is <Auth Server Endpoint> " +
                "(OPTIONAL) Defaults to https://auth.example");
        System.out.println("    --region | -r <Auth Server Region> " +
                "(OPTIONAL) E.g. us-west-2");
        System.out.println("    --clientName | -c <Client_AAA_Application_Name>" +
                " (OPTIONAL) AAA application name of a client who has AAA relationship with your service application. " +
                "Please provide this only if you are using AAATLS as CredentialProvider");
        System.out.println("    --allowInstrumentation | -in <true/false> (OPTIONAL)Default: true. " +
                "Allowing instrumentation for collect data about the run.");
        System.out.println("   --headers | -H (OPTIONAL) Custom HTTP headers.");
        System.out.println("   --verbose | -v (OPTIONAL) Flag to print HTTP headers and bodies of requests and responses.");
        System.out.println("   --continueThroughNegativeCloudAuthTests | -ctnc <true/false> " +
                "(OPTIONAL)Default: false. Allowing CloudAuth traffic tests to continue.");
        System.out.println();
        System.out.println("EXAMPLE");
        System.out.println();
        // In this example the backslash-escaped spaces in the -m value keep the material set name
        // together as a single shell argument.
        System.out.println("        java -jar CloudAuthVerificationTool-1.0.jar -sf CORAL" +
                " -n com.amazon.potatoinproddemo -e https://service.example:443" +
                " -s PotatoInProdDemoService -op CloudAuth" +
                " -i \"\"\"input\":\"hello\"\"\"" +
                "  -m com.amazon.access.Service\\ Frameworks\\ Team-potatodemouser-1" +
                " -a arn:aws:iam::123456789012:role/PotatoDemoClient" +
                " -v");
        System.out.println();
        System.out.println("More details and examples can be found at https://wiki" +
                                                     ".example/bin/view/Dev.CDO/UnifiedAuth/CloudAuth/catvet/HowToRunCATVET/#HRunningCatVetasCommandline");
        System.out.println();
    }

    /**
     * Only a ParameterException during parsing ends the run without the finally block; an
     * exception other than IOException thrown by the tests still triggers the instrumentation
     * upload but then leaves main before the finish banner is printed.
     */
    public static void main(String[] args) throws Exception {
        ToolConfig toolConfig = new ToolConfig();
        // initialize JCommander instance.
        JCommander commander;
        try {
            // Construction and parsing share one try, so any ParameterException, such as an
            // unknown flag or a missing required option, leads to the usage text instead of a test
            // run.
            commander = new JCommander(toolConfig);
            commander.parse(args);
        } catch (ParameterException er) {
            System.out.println();
            er.printStackTrace();
            System.out.println();
            usage();
            return;
        }
        // For AAATLS the registration script runs with -a and the configured clientName, and
        // waitFor blocks until it exits so it finishes before any test starts; if clientName was
        // not supplied, start throws NullPointerException because a command element is null.
        if (toolConfig.credentialProvider == CredentialProvider.AAATLS) {
            // Command line execution: AAA script for local scenarios
            final ProcessBuilder pb = new ProcessBuilder("/apollo/env/AAAWorkspaceSupport/bin/register_with_aaa.py",
                    "-a", toolConfig.clientName);
            // Inheriting all three streams lets the script print to and read from this console
            // directly instead of through pipes that nothing here would read.
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
            pb.start().waitFor();
        }
        // extractTrustStore receives only this file name and the system property below refers to
        // the same relative path, so both resolve against the current working directory.
        final String trustStoreFile = "InternalAndExternalTrustStore.jks";
        final String trustedStorePw = "amazon";
        ToolUtility.extractTrustStore(trustStoreFile);
        // JSSE reads these properties when the default SSL context is first created, so they are
        // set before the first HTTPS connection made by the tests; set later, they would leave the
        // JVM's default trust store in use.
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
        System.setProperty("javax.net.ssl.trustStorePassword", trustedStorePw);
        try {
            ToolUtility.showToolConfig(toolConfig);

            // Prerequisites run first; each failed check rethrows its IOException, which jumps to
            // the catch below and skips the traffic tests entirely.
            PrerequisitesTests prerequisitesTests = new PrerequisitesTests(toolConfig);
            prerequisitesTests.prerequisitesTest();

            // The traffic tests are built with the same toolConfig and run only when every
            // prerequisite step has passed.
            final CloudAuthTrafficTests cloudAuthTrafficTests = CloudAuthTrafficTests.builder()
                                                                                   .toolConfig(toolConfig)
                                                                                   .build();
            cloudAuthTrafficTests.cloudAuthTrafficTests();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not a test failed, so a partial run is still recorded; upload errors
            // are caught and shown as a yellow warning (ANSI code 33, reset by 0) rather than
            // replacing the outcome of the tests.
            if (toolConfig.getAllowInstrumentation()) {
                try {
                    // The run environment is marked as CLI on the tracker first, and the upload
                    // follows in the same try.
                    TESTRUNTRACKER.updateTestRunInfo(toolConfig, TestRunEnvironment.CLI);
                    TESTRUNTRACKER.uploadTestRunInfoToS3();
                } catch (Exception ex) {
                    System.out.println("\033[33m" + "Failed to upload instrumentation data to S3." +
                                               " Please refer to our Intrumentation wiki: " +
                                               "https://wiki.example/bin/view/Aloe/Tools/CloudAuthVerificationTool/Instrumentation/" +
                                               "\033[0m");
                }
            }
        }
        System.out.println("");
        System.out.println("################################################################################");
        System.out.println("############################ CATVET finished running ###########################");
        System.out.println("################################################################################");
    }
}
