package com.velbelix.opensphere;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The one runtime environment: the home folders, the open project and the program types that the
 * configuration registers.
 */
public class RuntimeEnv {

	private static final Logger log = Logger.getLogger(RuntimeEnv.class.getName());
	private static final RuntimeEnv instance = new RuntimeEnv();

	private final Map<String, Class<? extends Program>> programTypes = new HashMap<String, Class<? extends Program>>();
	private String appHomeDir;
	private String userOSHomeDir;
	private volatile Project project;

	public static RuntimeEnv getInstance() {
		return instance;
	}

	public void setAppHomeDir(String appHomeDir) {
		this.appHomeDir = appHomeDir;
	}

	public String getUserOSHomeDir() {
		return userOSHomeDir;
	}

	public void setUserOSHomeDir(String userOSHomeDir) {
		this.userOSHomeDir = userOSHomeDir;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Registers the program types of a configuration file, each a
	 * <code>&lt;program name="..." class="..."/&gt;</code> element.
	 */
	public void loadConfiguration(File file) throws DocumentException, ClassNotFoundException {
		for (Element program : new SAXReader().read(file).getRootElement().elements("program")) {
			String name = program.attributeValue("name");
			programTypes.put(name, Class.forName(program.attributeValue("class")).asSubclass(Program.class));
			log.fine("program type " + name + " registered");
		}
	}

	/** Creates a new program of a registered type, or returns null for an unknown type. */
	public Program createProgram(String type) throws ReflectiveOperationException {
		Class<? extends Program> programClass = programTypes.get(type);
		return programClass == null ? null : programClass.newInstance();
	}
}
