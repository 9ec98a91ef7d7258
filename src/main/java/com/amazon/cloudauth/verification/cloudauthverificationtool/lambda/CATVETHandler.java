/*
 * Lambda entry point for a verification run: it unpacks a trust store to a local file and makes it
 * the JVM default through system properties, then runs the prerequisite tests followed by the
 * CloudAuth traffic tests. Whatever the outcome, when the config allows instrumentation the shared
 * tracker's run info is completed and uploaded to S3. A failure in that step only prints a
 * warning.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool.lambda;

import amazon.platform.clienttoolkit.util.DatagramConverter;

import com.amazon.cloudauth.verification.cloudauthverificationtool.CloudAuthTrafficTests;
import com.amazon.cloudauth.verification.cloudauthverificationtool.PrerequisitesTests;
import com.amazon.cloudauth.verification.cloudauthverificationtool.ToolConfig;
import com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation.TestRunTracker;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.TestRunEnvironment;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ToolUtility;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class CATVETHandler {
	private static final String FAILED_UPLOADING_INSTRUMENTATION_DATA = "\u001b[33mFailed to upload instrumentation data to S3. Please refer to our Intrumentation wiki: https://wiki.example/CloudAuthVerificationTool/Instrumentation/\u001b[0m";

	/**
	 * The process-wide tracker from getInstance, so the results it has gathered are the ones
	 * uploaded in the finally block.
	 */
	private final TestRunTracker TESTRUNTRACKER = TestRunTracker.getInstance();
	public void handleRequest(ToolConfig toolConfig) throws DatagramConverter.DecodingException,
			DatagramConverter.EncodingException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
			IOException {

		final String trustStoreFile = "/tmp/InternalAndExternalTrustStore.jks";
		final String trustedStorePw = "amazon";
		// The file must exist before the properties point at it, and both must be set before any
		// TLS connection, since JSSE reads them when the default SSL context is first built.
		ToolUtility.extractTrustStore(trustStoreFile);
		System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
		System.setProperty("javax.net.ssl.trustStorePassword", trustedStorePw);

		// An IOException is printed and thrown again. Any exception runs the finally block and then
		// propagates to the caller.
		try {
			ToolUtility.showToolConfig(toolConfig);
			final PrerequisitesTests prerequisitesTests = new PrerequisitesTests(toolConfig);
			prerequisitesTests.prerequisitesTest();

			final CloudAuthTrafficTests cloudAuthTrafficTests = CloudAuthTrafficTests.builder()
					.toolConfig(toolConfig).build();
			// Traffic tests run only after prerequisitesTest returns normally; an exception there
			// skips them but still reaches the finally block.
			cloudAuthTrafficTests.cloudAuthTrafficTests();

			System.out.println("");
			System.out.println("################################################################################");
			System.out.println("############################ CATVET finished running ###########################");
			System.out.println("################################################################################");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// try-catch in case it wasn't possible to update TestRunInfo and/or to upload it to S3
			if (toolConfig.getAllowInstrumentation()) {
				try {
					// The update comes first so the upload key carries the service name and
					// statuses are settled; catching here keeps an upload failure from replacing
					// an exception thrown by the tests.
					TESTRUNTRACKER.updateTestRunInfo(toolConfig, TestRunEnvironment.Lambda);
					TESTRUNTRACKER.uploadTestRunInfoToS3();
				} catch (Exception e) {
					System.out.println(FAILED_UPLOADING_INSTRUMENTATION_DATA);
				}
			}
		}
	}
}
