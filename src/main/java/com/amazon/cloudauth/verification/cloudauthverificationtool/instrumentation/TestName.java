package com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation;

/**
 * UNKNOWN must stay last. Error capture takes the first entry matching either the current test or
 * UNKNOWN.
 */
public enum TestName {
	// Prerequisite tests
	verifyDnsResolution_1,
	verifyDnsResolution_2,
	verifyHostAccesibility,
	verifyTlsTermination,

	// CloudAuthTrafficTests
	noAuthTest,
	noTokenTest,
	unparsableTokenTest,
	malformedTokenTest,
	incorrectTokenTest,
	successfulTest,

	// only used when the error does not come from any specific intrumented offical step
	UNKNOWN
}
