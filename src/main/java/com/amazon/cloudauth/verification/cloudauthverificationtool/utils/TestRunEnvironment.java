package com.amazon.cloudauth.verification.cloudauthverificationtool.utils;

/**
 * Enumerating test run environment.
 */
public enum TestRunEnvironment {

    /**
     * Enum values representing Test Environments.
     */

    Lambda, CLI, IntegrationTest
}
