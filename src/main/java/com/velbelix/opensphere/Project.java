package com.velbelix.opensphere;

import com.velbelix.opensphere.testengine.TestCase;
import com.velbelix.opensphere.testengine.TestStep;
import com.velbelix.opensphere.testengine.TestSuite;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A test project read from its XML file: the root of its test suites, their test cases and steps.
 */
public class Project extends DefaultMutableTreeNode {

	/**
	 * Reads the project file; with validate it is first checked against project.xsd. Relative paths
	 * of its steps resolve in the file's folder.
	 */
	public Project(File file, boolean validate) throws DocumentException, SAXException {
		SAXReader reader = new SAXReader(validate);
		if (validate) {
			reader.setFeature("http://apache.org/xml/features/validation/schema", true);
			reader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
					Project.class.getResource("/project.xsd").toString());
		}
		Element root = reader.read(file).getRootElement();
		setUserObject(root.attributeValue("name"));
		File dir = file.getAbsoluteFile().getParentFile();
		for (Element suiteElement : root.elements("testsuite")) {
			TestSuite suite = new TestSuite(suiteElement.attributeValue("name"));
			add(suite);
			for (Element caseElement : suiteElement.elements("testcase")) {
				TestCase testCase = new TestCase(caseElement.attributeValue("name"));
				suite.add(testCase);
				for (Element stepElement : caseElement.elements("step")) {
					testCase.add(readStep(stepElement, dir));
				}
			}
		}
	}

	/** A step runs a new program of its registered type with its params, or else its command. */
	private TestStep readStep(Element step, File dir) throws DocumentException {
		String name = step.attributeValue("name");
		String type = step.attributeValue("program");
		Program program = null;
		if (type != null) {
			try {
				program = RuntimeEnv.getInstance().createProgram(type);
			} catch (ReflectiveOperationException x) {
				throw new DocumentException(x);
			}
			if (program == null) {
				throw new DocumentException("step " + name + ": unknown program type " + type);
			}
			Map<String, String> params = new HashMap<String, String>();
			for (Element param : step.elements("param")) {
				params.put(param.attributeValue("name"), param.getText());
			}
			program.configure(name, params, dir);
		}
		return new TestStep(name, program, step.attributeValue("command"), dir);
	}
}
