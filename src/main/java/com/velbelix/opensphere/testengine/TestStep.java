package com.velbelix.opensphere.testengine;

import com.velbelix.opensphere.ExecutableNode;
import com.velbelix.opensphere.ProcessThread;
import com.velbelix.opensphere.Program;

import java.io.File;

/**
 * A step of a test case: a program or, without one, a command run in the project's folder.
 */
public class TestStep extends ExecutableNode {

	private final Program program;
	private final String command;
	private final File dir;

	public TestStep(String name, Program program, String command, File dir) {
		super(name);
		this.program = program;
		this.command = command;
		this.dir = dir;
	}

	public Program getProgram() {
		return program;
	}

	/**
	 * Runs the step on its console and waits for its end. A program passes in its passed state, a
	 * command when it started and exited with 0.
	 */
	boolean execute() throws InterruptedException {
		if (program != null) {
			console.startThread(program);
			console.getProgramThread().join();
			return program.getExecutionState() == Program.PASSED;
		}
		ProcessThread process = new ProcessThread(command, dir);
		console.startProcess(process);
		process.join();
		return process.getProcessException() == null && process.isSuccessfulReturnCode();
	}
}
