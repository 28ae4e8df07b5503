package com.velbelix.opensphere.testengine;

import com.velbelix.opensphere.notice.JMessagePane;
import com.velbelix.opensphere.notice.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A test suite: test cases that run one after another.
 */
public class TestSuite extends DefaultMutableTreeNode {

	private static final Logger log = Logger.getLogger(TestSuite.class.getName());
	private JMessagePane messagePane;

	public TestSuite(String name) {
		super(name);
	}

	/** Sets the message pane of the suite and of its test cases. */
	public void setMessagePane(JMessagePane messagePane) {
		this.messagePane = messagePane;
		for (int x = 0; x < getChildCount(); x++) {
			((TestCase) getChildAt(x)).setMessagePane(messagePane);
		}
	}

	/**
	 * Waits delay ms on a background thread, then runs all test cases in order; the suite passes
	 * when all of them pass.
	 */
	public void startInBatchMode(int delay) {
		new Thread(() -> {
			try {
				Thread.sleep(delay);
				messagePane.addMessage("Test suite " + this + " started", Message.INFO);
				boolean passed = true;
				for (int x = 0; x < getChildCount(); x++) {
					passed &= ((TestCase) getChildAt(x)).run();
				}
				TestCase.report(messagePane, "Test suite " + this, passed);
			} catch (InterruptedException x) {
				log.log(Level.WARNING, "test suite " + this + " interrupted", x);
			}
		}).start();
	}
}
