package com.velbelix.opensphere.testengine;

import com.velbelix.opensphere.notice.JMessagePane;
import com.velbelix.opensphere.notice.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A test case: steps that run in order until one fails.
 */
public class TestCase extends DefaultMutableTreeNode {

	private static final Logger log = Logger.getLogger(TestCase.class.getName());
	private JMessagePane messagePane;

	public TestCase(String name) {
		super(name);
	}

	public void setMessagePane(JMessagePane messagePane) {
		this.messagePane = messagePane;
	}

	/** Runs the steps on a background thread. */
	public void startInBatchMode() {
		new Thread(() -> {
			try {
				run();
			} catch (InterruptedException x) {
				log.log(Level.WARNING, "test case " + this + " interrupted", x);
			}
		}).start();
	}

	/** Runs the steps in order, stops at the first that fails, and writes each result. */
	boolean run() throws InterruptedException {
		messagePane.addMessage("Test case " + this + " started", Message.INFO);
		boolean passed = true;
		for (int x = 0; passed && x < getChildCount(); x++) {
			TestStep step = (TestStep) getChildAt(x);
			passed = step.execute();
			report(messagePane, "Step " + step, passed);
		}
		report(messagePane, "Test case " + this, passed);
		return passed;
	}

	/** Writes that something passed, as INFO, or failed, as ERROR. */
	static void report(JMessagePane messagePane, String what, boolean passed) {
		messagePane.addMessage(what + (passed ? " passed" : " failed"), passed ? Message.INFO : Message.ERROR);
	}
}
