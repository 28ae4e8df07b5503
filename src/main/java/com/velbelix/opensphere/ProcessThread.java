package com.velbelix.opensphere;

import java.io.File;

/**
 * Thread that runs a command in a folder and waits for its exit code.
 */
public class ProcessThread extends Thread {

	private final String command;
	private final File dir;
	private volatile Process process;
	private volatile Exception processException;
	private volatile int returnCode = -1;

	public ProcessThread(String command, File dir) {
		this.command = command;
		this.dir = dir;
	}

	@Override
	public void run() {
		try {
			process = Runtime.getRuntime().exec(command, null, dir);
			returnCode = process.waitFor();
		} catch (Exception x) {
			processException = x;
		}
	}

	public String getFullCommand() {
		return command;
	}

	/** The started process, or null before it started or when it could not start. */
	public Process getProcess() {
		return process;
	}

	/** Why the process could not start or be waited for, or null. */
	public Exception getProcessException() {
		return processException;
	}

	/** The exit code, -1 until the process has ended. */
	public int getReturnCode() {
		return returnCode;
	}

	public boolean isSuccessfulReturnCode() {
		return returnCode == 0;
	}
}
