package com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation;

/**
 * STARTING becomes SUCCESS in updateTestRunInfo only when no error was recorded. NORUN is left
 * unchanged.
 */
public enum Status {
	// usually a temporal marker so we can distinguish success from a test case that has not started
	STARTING,
	SUCCESS,
	FAIL,
	// this test case never ran
	NORUN
}
