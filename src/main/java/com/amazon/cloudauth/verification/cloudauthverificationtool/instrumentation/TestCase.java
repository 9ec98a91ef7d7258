/*
 * Bean for one test's result: its TestName id, its Status and the errors logged against it, with a
 * constructor whose parameters are named for JSON mappers.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class TestCase {
	@Getter
	@Setter
	TestName id;

	@Getter
	@Setter
	Status status;

	@Getter
	@Setter
	List<Error> errors;

	@ConstructorProperties({ "id", "status", "errors" })
	public TestCase(TestName id, Status status, List<Error> errors) {
		this.id = id;
		this.status = status;
		this.errors = errors;
	}

	public TestCase() {
	}
}
