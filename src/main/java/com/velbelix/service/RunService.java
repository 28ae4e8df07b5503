/*
 * Singleton service that runs a test case or test suite chosen from the client by display name and
 * hash id. It finds the node in the current project, attaches a new JConsoleWeb to each executable
 * step, registers it in webConsoles, and only then starts the run. ConsoleService polls both
 * webConsoles and the single shared message pane for output.
 */
package com.velbelix.service;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;

import com.velbelix.JConsoleWeb;
import com.velbelix.opensphere.ExecutableNode;
import com.velbelix.opensphere.Project;
import com.velbelix.opensphere.RuntimeEnv;
import com.velbelix.opensphere.notice.JMessagePane;
import com.velbelix.opensphere.testengine.TestCase;
import com.velbelix.opensphere.testengine.TestSuite;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "singleton")
public class RunService {

	private static Logger log = Logger.getLogger(RunService.class.getName());
	private JMessagePane mpTestRun = new JMessagePane();
	/**
	 * Keys are step name, underscore and step hashCode, for example "Login_1829164700". Running
	 * the same step again replaces its entry while its hashCode is unchanged; nothing here removes
	 * entries.
	 */
	private ConcurrentHashMap<String, JConsoleWeb> webConsoles = new ConcurrentHashMap<String, JConsoleWeb>();

	@Autowired
	ApplicationContext appContext;
	
	public JMessagePane getMpTestRun() {
		return mpTestRun;
	}

	@ExtDirectMethod(ExtDirectMethodType.SIMPLE)
	public void runComponent(String compName, String compId) {
		Project project = RuntimeEnv.getInstance().getProject();
		List<DefaultMutableTreeNode> search = new LinkedList<DefaultMutableTreeNode>();
		findComponents(compName, compId, project, search);
		// Only the first match is run; other node types and a missing match are ignored without
		// any reply.
		if (search.size() > 0) {
			DefaultMutableTreeNode node = search.get(0);
			if (node instanceof TestCase) {
				TestCase tc = (TestCase) node;
				log.info("Running " + tc);
				try {
					tc.setMessagePane(mpTestRun);
					for (int x = 0; x < tc.getChildCount(); x++) {
						// Assumes every child of a test case is an ExecutableNode; any other child
						// throws ClassCastException, which is caught below, so that case is never
						// started.
						ExecutableNode en = (ExecutableNode) tc.getChildAt(x);

						JConsoleWeb jcw = new JConsoleWeb(en, true);
						en.setConsole(jcw);
						
						webConsoles.put(en.getName() +"_"+ en.hashCode(), jcw);
					}
					// Consoles are attached before starting, so every step already writes to its
					// web console from its first line.
					tc.startInBatchMode();
				} catch (Exception x) {
					log.throwing(this.getClass().getName(), "runComponent", x);
					x.printStackTrace();
				}
			} else if (node instanceof TestSuite) {
				TestSuite ts = (TestSuite) node;
				ts.setMessagePane(mpTestRun);
				try {
					// As in the test case branch, consoles are attached to the steps before the
					// suite is started (with argument 10000).
					for(int i=0;i<ts.getChildCount();i++){
						TestCase tc = (TestCase)ts.getChildAt(i);
						for(int j=0;j<tc.getChildCount();j++){
							ExecutableNode en = (ExecutableNode) tc.getChildAt(j);
							JConsoleWeb jcw = new JConsoleWeb(en, true);
							en.setConsole(jcw);
			        		webConsoles.put(en.getName() +"_"+ en.hashCode(), jcw);
						}
					}
					ts.startInBatchMode(10000);
				} catch (Exception x) {
					log.throwing(this.getClass().getName(), "runComponent", x);
					x.printStackTrace();
				}
			}
		}
	}

	/**
	 * Depth-first search. A node matches when its hashCode equals compId parsed as an integer and
	 * its toString equals compName. The children of a matching node are not searched. compId is
	 * the id string that TreeLoadService builds from the same hashCode, so "-4215" matches a node
	 * whose hashCode is -4215; non-numeric text throws NumberFormatException.
	 */
	void findComponents(String compName, String compId,
			DefaultMutableTreeNode node, List<DefaultMutableTreeNode> found) {

		if (node.hashCode() == Integer.valueOf(compId)
				&& node.toString().equals(compName)) {
			found.add(node);
		} else {
			for (int x = 0; x < node.getChildCount(); x++) {
				findComponents(compName, compId,
						(DefaultMutableTreeNode) node.getChildAt(x), found);
			}
		}
	}
	
	public ConcurrentHashMap<String, JConsoleWeb> getWebConsoles() {
		return webConsoles;
	}
}
