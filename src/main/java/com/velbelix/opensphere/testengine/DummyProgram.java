/*
 * Step program that reports its message parameter as INFO and passes without touching any files.
 */
package com.velbelix.opensphere.testengine;

import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.notice.Message;

/**
 * Reports its message parameter and passes.
 */
public class DummyProgram extends Program {

	@Override
	protected boolean execute() {
		report(parameters.get("message"), Message.INFO);
		return true;
	}
}
