package com.velbelix.opensphere.notice;

import com.velbelix.opensphere.ExecutableNode;
import com.velbelix.opensphere.ProcessThread;
import com.velbelix.opensphere.Program;

import javax.swing.JInternalFrame;

/**
 * Frame that shows the output of the program or process that one node runs. The subclass decides
 * how that output is shown.
 */
public abstract class JConsole extends JInternalFrame {

	protected Program program;
	protected Thread programThread;

	/**
	 * Creates the console of a node, titled with its name. appendNewLines is for consoles that print
	 * into one text; entry-based consoles ignore it.
	 */
	public JConsole(ExecutableNode exeNode, boolean appendNewLines) {
		super(exeNode.getName());
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	/** The thread that runs the program or process last started on this console. */
	public Thread getProgramThread() {
		return programThread;
	}

	/** Runs the program on its own thread and shows its output. */
	public abstract void startThread(Program program);

	/** Starts the process thread and shows the process output. */
	public abstract void startProcess(ProcessThread processThread);

	/** Shows a line of the given type. */
	public abstract void println(String text, String type);
}
