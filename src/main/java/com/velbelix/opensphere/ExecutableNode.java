package com.velbelix.opensphere;

import com.velbelix.opensphere.notice.JConsole;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A named tree node that runs on a console.
 */
public class ExecutableNode extends DefaultMutableTreeNode {

	protected JConsole console;

	public ExecutableNode(String name) {
		super(name);
	}

	public String getName() {
		return (String) getUserObject();
	}

	public void setConsole(JConsole console) {
		this.console = console;
	}
}
