/*
 * Process-wide singleton that records test progress into one RunInfo and writes it to S3 as JSON.
 * updateCurrentStepName marks a step as started and makes it current, and
 * captureTestCaseErrorResult charges a failure to that current step. updateTestRunInfo then fills
 * in run metadata and settles statuses, and uploadTestRunInfoToS3 stores the result. Call
 * updateTestRunInfo before uploading, because the object key begins with the service name it sets.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation;

import com.amazon.cloudauth.verification.cloudauthverificationtool.ToolConfig;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.TestRunEnvironment;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.storage.S3Accessor;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.RandomStringUtils;

public class TestRunTracker {

	private static volatile TestRunTracker INSTANCE;

	private final S3Accessor s3Accessor = new S3Accessor(AmazonS3ClientBuilder.standard()
			.withRegion(Regions.US_WEST_2).withForceGlobalBucketAccessEnabled(true).build());
	private final String bucketName = "catvet-instrumentation";

	private final RunInfo runInfo = new RunInfo();
	/**
	 * While this is still null, captureTestCaseErrorResult charges errors to the UNKNOWN entry.
	 */
	private TestName currentTestName;

	public static TestRunTracker getInstance() {
		// Double-checked locking: the volatile field is read once outside the lock and re-read
		// inside it, so two racing threads build only one tracker.
		TestRunTracker result = INSTANCE;
		if (result == null) {
			synchronized (TestRunTracker.class) {
				result = INSTANCE;
				if (result == null) {
					INSTANCE = result = new TestRunTracker();
				}
			}
		}
		return result;
	}

	public void updateCurrentStepName(TestName testName) {
		final TestCase testCase = runInfo.testCases.stream().filter(s -> s.id == testName).findFirst().get();
		testCase.status = Status.STARTING;
		currentTestName = testName;
	}

	public void captureTestCaseErrorResult(String failedStep, String errorMessage) {
		final TestCase testCase = runInfo.testCases.stream()
				.filter(s -> s.id == currentTestName || s.id == TestName.UNKNOWN).findFirst().get();
		testCase.status = Status.FAIL;
		// Messages are cut to 40 characters: a 100-character message keeps its first 40, a
		// 12-character one stays whole.
		Error error = new Error(failedStep, errorMessage.substring(0, Math.min(errorMessage.length(), 40)));
		testCase.errors.add(error);
	}

	public void uploadTestRunInfoToS3() throws IOException {
		final Date now = new Date();
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The key has the form service/yyyy-MM-dd-SUFFIX.json, with a UTC date and a 10-character
		// upper-case random suffix, so runs on the same day get distinct keys.
		final String key = String.format("%s/%s-%s.json", runInfo.service, formatter.format(now),
				RandomStringUtils.randomAlphanumeric(10).toUpperCase());
		s3Accessor.putObjectToS3(bucketName, key, runInfo);
	}

	public void updateTestRunInfo(ToolConfig toolConfig, TestRunEnvironment testRunEnvironment) {
		final Date now = new Date();
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		runInfo.date = formatter.format(now);
		runInfo.env = testRunEnvironment;
		runInfo.sf = toolConfig.getServiceFramework();
		runInfo.service = toolConfig.getServiceName();
		runInfo.endPoint = toolConfig.getEndPoint().toString();

		runInfo.ops = toolConfig.getOperation2().isEmpty() ? toolConfig.getOperation() : String.format("%s\t%s", toolConfig.getOperation(), toolConfig.getOperation2());

		// Errors take priority: any case with errors becomes FAIL, a case left at STARTING becomes
		// SUCCESS, and NORUN cases stay NORUN.
		for (final TestCase testCase : runInfo.testCases) {
			if (!testCase.errors.isEmpty()) {
				testCase.status = Status.FAIL;
			} else if (testCase.status == Status.STARTING) {
				testCase.status = Status.SUCCESS;
			}
		}
	}
}
