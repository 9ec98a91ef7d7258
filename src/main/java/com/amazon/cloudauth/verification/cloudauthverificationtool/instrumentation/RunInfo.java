/*
 * Record of one tool run: when, where and against which service and endpoint it ran, plus one
 * TestCase per TestName value. The constructor seeds each case as NORUN with an empty, mutable
 * error list, so later lookups by id find an entry and errors can be appended. serialize turns the
 * whole bean into JSON through its getters.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation;

import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.ServiceFramework;
import com.amazon.cloudauth.verification.cloudauthverificationtool.utils.TestRunEnvironment;
import com.amazonaws.util.json.Jackson;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class RunInfo {

    @Getter
    @Setter
    String ver = "v2";

    @Getter
    @Setter
    String date;

    @Getter
    @Setter
    TestRunEnvironment env;

    @Getter
    @Setter
    String service;

    @Getter
    @Setter
    ServiceFramework sf;

    @Getter
    @Setter
    String endPoint;

    @Getter
    @Setter
    String ops;

    @Getter
    @Setter
    List<TestCase> testCases;

    public RunInfo() {
        this.testCases = new ArrayList<TestCase>();
        for (final TestName name : TestName.values()) {
            final TestCase testCase = new TestCase(name, Status.NORUN, new ArrayList<Error>());
            testCases.add(testCase);
        }
    }

    public String serialize() {
        return Jackson.toJsonString(this);
    }
}
