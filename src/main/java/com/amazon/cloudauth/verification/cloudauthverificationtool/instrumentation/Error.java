/*
 * Plain bean holding the step name and message of one recorded failure, with a constructor whose
 * parameters are named for JSON mappers.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.Setter;

public class Error {
	@Getter
	@Setter
	String step;

	@Getter
	@Setter
	String mesg;

	@ConstructorProperties({ "step", "mesg" })
	public Error(String step, String mesg) {
		this.step = step;
		this.mesg = mesg;
	}

	public Error() {
	}
}
