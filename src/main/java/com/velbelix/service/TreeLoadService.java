/*
 * Gives the Ext Direct tree the current project as nested Node objects and can reopen the last
 * visited project on demand. buildTree copies each source node's hashCode, label, class name and
 * an icon class, and recurses into its children. The ids it produces are the compId values that
 * RunService.findComponents matches.
 */
package com.velbelix.service;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;

import com.velbelix.OpensphereListener;
import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.Project;
import com.velbelix.opensphere.RuntimeEnv;
import com.velbelix.opensphere.msg.ws.WsClient;
import com.velbelix.opensphere.msg.ws.WsServer;
import com.velbelix.opensphere.msg.ws.jms.WsClientOverJms;
import com.velbelix.opensphere.testengine.DummyProgram;
import com.velbelix.opensphere.testengine.MsgComparator;
import com.velbelix.opensphere.testengine.TestCase;
import com.velbelix.opensphere.testengine.TestStep;
import com.velbelix.opensphere.testengine.TestSuite;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.DocumentException;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

@Service
public class TreeLoadService {

	@ExtDirectMethod(ExtDirectMethodType.SIMPLE)
	public boolean reloadProject(){
		
		// Loads into the listener's shared Properties. Keys in the file overwrite existing ones,
		// but keys removed from the file stay.
		Properties props= OpensphereListener.getProps();
		String filePath = OpensphereListener.getPropertiesFilePath();
		try (FileInputStream in = new FileInputStream(filePath)) {
			props.load(in);
			// Unlike startup, this does not check project.openlast; it reopens whenever a path is
			// recorded and exists.
			String projectPath = props.getProperty("project.last.visited");
			if(projectPath == null)
				return false;
			File projectFile = new File(projectPath);
			if(!projectFile.exists())
				return false;
			Project project = new Project(projectFile, true);
			RuntimeEnv.getInstance().setProject(project);
		} catch (DocumentException e) {
			return false;
		} catch (SAXException | FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	public ImmutableList<Node> getFullTree() {

		Node root = null;
		Project project = RuntimeEnv.getInstance().getProject();
		if (project != null) {
			root = buildTree(project, null);
		}
		// The client always gets a list: empty without a project, otherwise one root node.
		return root == null ? ImmutableList.<Node> builder().build()
				: ImmutableList.<Node> builder().add(root).build();
	}

	/**
	 * Creates the Node, appends it to the parent's children if there is a parent, then recurses.
	 * The root call passes a null parent, and its returned Node carries the whole tree.
	 */
	private Node buildTree(DefaultMutableTreeNode srcNode, Node parent) {

		Node node = new Node();

		// The id must remain the plain hashCode string, because runComponent parses it back and
		// compares it with the node's hashCode.
		node.id = srcNode.hashCode() + "";
		node.text = srcNode.toString();
		node.type = srcNode.getClass().getSimpleName();
		
		//setting the iconCls variable for each node
		if(srcNode instanceof TestSuite){
			node.iconCls = "icon_testsuite";
		} else if(srcNode instanceof TestCase) {
			node.iconCls = "icon_testcase";
		} else if(srcNode instanceof TestStep) {
			// A step whose program is none of these types, or is null, gets no iconCls.
			Program prg = ((TestStep) srcNode).getProgram();
			if( prg instanceof DummyProgram){
				node.iconCls = "icon_dummy";
			}else if (prg instanceof WsClient){
				node.iconCls = "icon_wsclient";
			}else if(prg instanceof WsClientOverJms){
				node.iconCls = "icon_wsclientjms";
			} else if(prg instanceof WsServer){
				node.iconCls = "icon_wsserver";
			} else if( prg instanceof MsgComparator){
				node.iconCls = "icon_msgcomp";
			}
		}

		if (parent != null) {
			// The children list is created lazily, so leaf Nodes keep a null children field.
			if (parent.children == null) {
				parent.children = new LinkedList<Node>();
			}
			parent.children.add(node);
		}

		// A node with children is sent expanded and not a leaf. For example, a suite with two
		// cases is expanded, and each case without steps becomes a leaf.
		if (srcNode.getChildCount() > 0) {
			node.expanded = true;
			for (int x = 0; x < srcNode.getChildCount(); x++) {
				buildTree((DefaultMutableTreeNode) srcNode.getChildAt(x), node);
			}
		} else {
			node.leaf = true;
		}

		return node;
	}

	/**
	 * Plain holder with public fields, one per project tree node, returned to the client by
	 * getFullTree.
	 */
	public static class Node {

		public String id;
		public String text;
		public boolean leaf;
		public boolean expanded;
		public List<Node> children;
		public String iconCls;
		public String type;
	}
}
