package com.velbelix.opensphere;

import com.velbelix.opensphere.notice.JConsole;
import com.velbelix.opensphere.notice.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Base of the programs that test steps run. A subclass does its work in execute() and reports it
 * as messages, which a console drains from the queue.
 */
public abstract class Program implements Runnable {

	public static final int READY = 0;
	public static final int RUNNING = 1;
	public static final int PASSED = 2;
	public static final int FAILED = 3;

	private static final String[] STATE_ICONS = { "OptionPane.questionIcon", "OptionPane.warningIcon",
			"OptionPane.informationIcon", "OptionPane.errorIcon" };

	private final Queue<Message> messages = new ConcurrentLinkedQueue<Message>();
	private volatile int executionState = READY;
	private String name;
	private File baseDir;
	protected Map<String, String> parameters;
	protected JConsole console;

	/** Sets the name, the parameters and the folder that relative file parameters resolve in. */
	public void configure(String name, Map<String, String> parameters, File baseDir) {
		this.name = name;
		this.parameters = parameters;
		this.baseDir = baseDir;
	}

	public String getName() {
		return name;
	}

	/** One of READY, RUNNING, PASSED, FAILED. */
	public int getExecutionState() {
		return executionState;
	}

	/** Programs report through their message queue, not by writing to a console. */
	public boolean isConsoleSupported() {
		return false;
	}

	public void setConsole(JConsole console) {
		this.console = console;
	}

	public boolean hasNextMessage() {
		return !messages.isEmpty();
	}

	public Message getNextMessage() {
		return messages.poll();
	}

	/** A look-and-feel icon for the execution state. */
	public Icon getIcon() {
		return UIManager.getIcon(STATE_ICONS[executionState]);
	}

	/** Runs execute(); an exception becomes an ERROR message and the failed state. */
	public void run() {
		executionState = RUNNING;
		try {
			executionState = execute() ? PASSED : FAILED;
		} catch (Exception x) {
			report(x.toString(), Message.ERROR);
			executionState = FAILED;
		}
	}

	/** Does the program's work and returns whether it passed. */
	protected abstract boolean execute() throws Exception;

	protected void report(String text, String type) {
		messages.add(new Message(text, type));
	}

	/** The file that a parameter names, resolved in the base folder when relative; null if unset. */
	protected File file(String key) {
		String path = parameters.get(key);
		if (path == null) {
			return null;
		}
		File file = new File(path);
		return file.isAbsolute() ? file : new File(baseDir, path);
	}

	/** Reads the file that a parameter names. */
	protected String read(String key) throws IOException {
		return new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8);
	}

	/** Writes the text to the file that a parameter names, if it is set. */
	protected void save(String key, String text) throws IOException {
		File file = file(key);
		if (file != null) {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
