package com.velbelix.swing.process;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread and then finished() on the Swing event thread.
 */
public abstract class SwingWorker {

	/** The work done on the worker thread. */
	public abstract Object construct();

	/** Called on the event thread once construct() has returned. */
	public void finished() {
	}

	/** Starts the worker thread. */
	public void start() {
		new Thread(() -> {
			construct();
			SwingUtilities.invokeLater(this::finished);
		}).start();
	}
}
