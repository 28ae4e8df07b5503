/*
 * Initializes the web application when its servlet context starts. It reads the appHome, userHome
 * and properties init parameters, loads opensphere.xml from the user home's bin folder into
 * RuntimeEnv, loads the properties file into a static Properties object, and reopens the last
 * visited project if configured. TreeLoadService.reloadProject reloads the same static props and
 * path later.
 */
package com.velbelix;

import com.velbelix.opensphere.Project;
import com.velbelix.opensphere.RuntimeEnv;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.bridge.SLF4JBridgeHandler;

public class OpensphereListener implements ServletContextListener {
	
	private static Properties props = new Properties();
	private static String propertiesFilePath;
	private static RuntimeEnv runtime;
	
    static{
        // Root handlers are removed before installing the bridge so java.util.logging records are
        // sent to SLF4J instead of being printed twice.
        SLF4JBridgeHandler.removeHandlersForRootLogger(); 
        SLF4JBridgeHandler.install(); 
    }

	public static Properties getProps() {
		return props;
	}
	
	public static String getPropertiesFilePath(){
		return propertiesFilePath;
	}
	
	@Override
	public void contextInitialized(ServletContextEvent evt) {
		try {
			ServletContext ctx = evt.getServletContext();
			propertiesFilePath = ctx.getInitParameter("properties");
			runtime = RuntimeEnv.getInstance();
			//set appHome and userHome
			runtime.setAppHomeDir(ctx.getInitParameter("appHome"));
			runtime.setUserOSHomeDir(ctx.getInitParameter("userHome"));
			
			runtime.loadConfiguration(new File(runtime.getUserOSHomeDir() + "/bin/opensphere.xml"));
			
			try (FileInputStream in = new FileInputStream(propertiesFilePath)) {
				props.load(in);
			}
			// initialize the last visited project
			if ("true".equals(props.getProperty("project.openlast"))) {
				// The project is reopened only when project.openlast is exactly "true" and the
				// recorded path exists; otherwise no project is set here.
				String projectPath = props.getProperty("project.last.visited");
				if (projectPath != null) {
					File projectFile = new File(projectPath);
					if (projectFile.exists()) {
						Project project = new Project(projectFile, true);
						RuntimeEnv.getInstance().setProject(project);
					}
				}
			}
		} catch (Exception x) {
			// Any failure stops the remaining steps. For example, a missing properties file means
			// no project is reopened, yet the context still starts because the exception is
			// swallowed.
			x.printStackTrace();
			System.out.println(x);
		}
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {}
}
