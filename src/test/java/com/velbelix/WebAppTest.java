/*
 * Integration tests that boot the Spring web context from the webapp folder and drive it through
 * MockMvc: Ext Direct calls go to /router and events are polled from /poll. setUp writes a project
 * into a temporary folder, starts an in-VM JMS responder and runs the listener once; all tests
 * share that project and the RuntimeEnv singleton, so tests that swap the project leave
 * project.xml open again. Runs are started by node name and followed through the console poll,
 * while the detail poll hands out each step's console entries, each only once.
 */
package com.velbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.Project;
import com.velbelix.opensphere.RuntimeEnv;
import com.velbelix.opensphere.notice.Message;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.servlet.ServletContextEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.dom4j.DocumentException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The app as web.xml joins it: the listener with the sample home's configuration, the Ext Direct
 * router and polls, and a project whose steps run for real, against an embedded ActiveMQ broker too.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/action-servlet.xml")
public class WebAppTest {

	/**
	 * As a class rule it exists before setUp and is deleted after the last test, so every test
	 * shares its files.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static final String BROKER = "vm://test?broker.persistent=false";
	/**
	 * Held open for the whole class so the broker and the responder outlive each test.
	 */
	private static Connection jms;
	/**
	 * Chosen once for the Listen step; the Server test's client posts to it.
	 */
	private static int port;

	@Autowired
	private WebApplicationContext context;
	private MockMvc mvc;

	/** Writes the project, starts a JMS listener that answers on requests, and starts the app. */
	@BeforeClass
	public static void setUp() throws Exception {
		jms = new ActiveMQConnectionFactory(BROKER).createConnection();
		jms.start();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Answers each text message on queue requests with "reply to " plus its text, sent to the
		// message's reply queue, as the Send step expects.
		session.createConsumer(session.createQueue("requests")).setMessageListener(request -> {
			try {
				String reply = "reply to " + ((TextMessage) request).getText();
				session.createProducer(request.getJMSReplyTo()).send(session.createTextMessage(reply));
			} catch (Exception x) {
				// A message listener cannot throw checked exceptions, so they are wrapped.
				throw new IllegalStateException(x);
			}
		});
		port = freePort();
		write("request.xml", "<hello/>\n");
		// Suite Jobs: Commands stops at Missing so Never must not run, Server pairs a listener
		// with a check of what it received, Jms uses the responder, Both runs lines.sh written by
		// its test; suite Batch mixes an unstartable command with a passing case.
		write("project.xml", "<project name='Tests'><testsuite name='Jobs'><testcase name='Commands'>"
				+ step("Hello", "DummyProgram", "message", "hello") + "<step name='Echo' command='echo out'/>"
				+ "<step name='Missing' command='ls no-such-file'/><step name='Never' command='echo never'/></testcase>"
				+ "<testcase name='Server'>" + step("Listen", "WsServer", "port", "" + port, "response", "request.xml",
						"request", "received.xml")
				+ step("Compare", "MsgComparator", "expected", "ping.xml", "actual", "received.xml") + "</testcase>"
				+ "<testcase name='Jms'>" + step("Send", "WsClientOverJms", "brokerUrl", BROKER, "queue", "requests",
						"request", "request.xml", "response", "reply.xml") + "</testcase>"
				+ "<testcase name='Both'><step name='Lines' command='sh lines.sh'/></testcase></testsuite>"
				+ "<testsuite name='Batch'><testcase name='Unknown command'><step name='Nothing' command='no-such-command'/>"
				+ "</testcase><testcase name='Greet'>" + step("Greeting", "DummyProgram", "message", "hi")
				+ "</testcase></testsuite></project>");
		startup("project.xml");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Closing the connection also closes the responder's session.
		jms.close();
	}

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void startupOpensLastVisitedProjectWhenItExists() throws Exception {
		// With the last-visited file missing, startup opens nothing and the tree is empty;
		// reopening project.xml gives later tests their project back.
		RuntimeEnv.getInstance().setProject(null);
		startup("missing.xml");
		assertNull(RuntimeEnv.getInstance().getProject());
		assertEquals(0, router("treeLoadService", "getFullTree", "[{}]").size());
		startup("project.xml");
		assertEquals("Tests", RuntimeEnv.getInstance().getProject().toString());
	}

	@Test
	public void fullTreeNestsTheProjectWithIcons() throws Exception {
		JsonNode tree = router("treeLoadService", "getFullTree", "[{}]");
		// Node ids are the hash codes of the tree nodes, the same ids start() sends.
		assertEquals(RuntimeEnv.getInstance().getProject().hashCode() + "", tree.get(0).get("id").asText());
		assertEquals("[Tests, Jobs, Commands, Hello, Echo, Missing, Never, Server, Listen, Compare, Jms, Send, Both, "
				+ "Lines, Batch, Unknown command, Nothing, Greet, Greeting]", tree.findValuesAsText("text").toString());
		// Each node's iconCls follows its children in the JSON, so this list is post-order: steps
		// before their case, the project's null last; command steps have no icon class.
		assertEquals("[icon_dummy, null, null, null, icon_testcase, icon_wsserver, icon_msgcomp, icon_testcase, "
				+ "icon_wsclientjms, icon_testcase, null, icon_testcase, icon_testsuite, null, icon_testcase, icon_dummy, "
				+ "icon_testcase, icon_testsuite, null]", tree.findValuesAsText("iconCls").toString());
		// leaf comes before the children, so this list is in the same pre-order as the texts; only
		// steps are leaves.
		assertEquals("[false, false, false, true, true, true, true, false, true, true, false, true, false, true, false, "
				+ "false, true, false, true]", tree.findValuesAsText("leaf").toString());
	}

	@Test
	public void reloadProjectKeepsTheOpenProjectOnErrors() throws Exception {
		Project open = RuntimeEnv.getInstance().getProject();
		write("invalid.xml", "<project name='Bad'><testsuite/></project>");
		// A missing file and a project the loader rejects both make reloadProject return false and
		// keep the very same Project object open.
		for (String path : new String[] { "missing.xml", "invalid.xml" }) {
			writeProperties(path);
			assertFalse(path, router("treeLoadService", "reloadProject", "null").asBoolean());
			assertSame(open, RuntimeEnv.getInstance().getProject());
		}
		writeProperties("project.xml");
		assertTrue(router("treeLoadService", "reloadProject", "null").asBoolean());
		// A successful reload builds a new Project rather than changing the open one.
		assertNotSame(open, RuntimeEnv.getInstance().getProject());
	}

	@Test(expected = DocumentException.class)
	public void loaderRejectsUnknownProgramType() throws Exception {
		// Type Nope is not registered, so reading the step throws DocumentException while the
		// project is built.
		new Project(write("unknown.xml", "<project name='U'><testsuite name='S'><testcase name='C'>"
				+ step("X", "Nope") + "</testcase></testsuite></project>"), true);
	}

	@Test
	public void testCaseRunsStepsOnTheirConsolesAndStopsAtTheFailingCommand() throws Exception {
		// The case stops at Missing: its step result is the last before the case's own failed
		// result.
		assertEquals("[Test case Commands started, Step Hello passed, Step Echo passed, Step Missing failed, "
				+ "Test case Commands failed]", run("Commands").toString());
		Map<String, String> detail = detail();
		assertEquals("INFO hello", detail.get("Hello"));
		// An Echo console shows the start, the command, its stdout as INFO, the exit code and the
		// end, in that order.
		assertEquals("INFO process starts... INFO command: echo out INFO out INFO return code: 0 "
				+ "INFO ...process terminated", detail.get("Echo"));
		// The text of ls differs between systems, so only its parts are matched; stderr lines
		// arrive as ERROR.
		assertTrue(detail.get("Missing"), detail.get("Missing").matches("INFO process starts.* ERROR ls: .*no-such-file.* "
				+ "ERROR non successful return code: 2 INFO ...process terminated"));
		assertNull(detail.get("Never"));
		// Each detail poll takes the entries it returns, so a second poll right after gets none.
		assertEquals("{}", detail().toString());
	}

	@Test
	public void testSuiteRunsAllCasesAfterItsDelay() throws Exception {
		// Unlike a case, the suite still runs Greet after Unknown command failed, and then fails
		// as a whole.
		assertEquals("[Test suite Batch started, Test case Unknown command started, Step Nothing failed, "
				+ "Test case Unknown command failed, Test case Greet started, Step Greeting passed, Test case Greet passed, "
				+ "Test suite Batch failed]", run("Batch").toString());
		// A command that cannot start fails through the process exception, whose text the console
		// shows as ERROR.
		assertTrue(detail().get("Nothing").matches("INFO process starts.*ERROR Cannot run program \"no-such-command\".*"));
	}

	@Test
	public void detailPollsDuringARunGetEveryLineOfBothStreams() throws Exception {
		// 20000 lines go to stderr in the background while 20000 go to stdout, so both streams are
		// busy at once.
		write("lines.sh", "seq 20000 | sed s/^/err/ >&2 &\nseq 20000 | sed s/^/out/\nwait\n");
		start("Both");
		String lines = "";
		// Polls every 50 ms, at most 500 times, while the process runs; each poll returns only new
		// entries, so joining them must hold every line exactly once.
		for (int tries = 0; tries < 500 && !lines.contains("terminated"); tries++) {
			Thread.sleep(50);
			lines += " " + detail().get("Lines");
		}
		await("Both");
		// One last poll after the case ended collects what was left.
		lines += " " + detail().get("Lines");
		// n occurrences split the text into n+1 pieces.
		assertEquals(20000, lines.split("ERROR err").length - 1);
		assertEquals(20000, lines.split("INFO out").length - 1);
	}

	@Test
	public void wsServerAnswersTheFirstRequestOfWsClient() throws Exception {
		start("Server");
		// Gives the Listen step time to bind the port before the client posts.
		Thread.sleep(1000);
		// The expected file equals what the client sends, so Compare passes only if the server
		// saved the request unchanged.
		write("ping.xml", "<ping/>");
		Program client = program("WsClient", "url", "http://localhost:" + port + "/ws", "request", "ping.xml",
				"response", "response.xml");
		// The body's trailing newline is lost to the trim in messages() but kept in the saved
		// file.
		assertEquals("INFO HTTP status 200 INFO <hello/>", messages(client));
		assertEquals("<hello/>\n", read("response.xml"));
		assertEquals("[Test case Server started, Step Listen passed, Step Compare passed, Test case Server passed]",
				await("Server").toString());
		// The client posted to /ws, which the root context also handles.
		assertEquals("INFO listening on port " + port + " INFO received POST /ws INFO <ping/>", detail().get("Listen"));
	}

	@Test
	public void wsClientOverJmsSavesTheReply() throws Exception {
		assertEquals("[Test case Jms started, Step Send passed, Test case Jms passed]", run("Jms").toString());
		assertEquals("reply to <hello/>\n", read("reply.xml"));
	}

	@Test
	public void programsFailOnBadAnswersAndTimeouts() throws Exception {
		// A server with no contexts answers every request with 404.
		HttpServer noContexts = HttpServer.create(new InetSocketAddress(0), 0);
		noContexts.start();
		write("other.xml", "<hello/>\n<bye/>\n");
		assertFailed("ERROR HTTP status 404", "WsClient", "url", "http://localhost:" + noContexts.getAddress().getPort(),
				"request", "request.xml");
		noContexts.stop(0);
		// Nothing listens on a port just found free, so connecting throws and run() reports the
		// exception as ERROR.
		assertFailed("ERROR java.net.ConnectException", "WsClient", "url", "http://localhost:" + freePort(), "request",
				"request.xml");
		assertFailed("ERROR no request within 300 ms", "WsServer", "port", "" + freePort(), "response", "request.xml",
				"timeout", "300");
		// Queue nobody has no consumer, so no reply comes within the short timeout.
		assertFailed("ERROR no reply within 300 ms", "WsClientOverJms", "brokerUrl", BROKER, "queue", "nobody",
				"request", "request.xml", "timeout", "300");
		// other.xml has a second line that request.xml lacks.
		assertFailed("ERROR line 2 differs: expected <bye/>, actual null", "MsgComparator", "expected", "other.xml",
				"actual", "request.xml");
	}

	private static void assertFailed(String expected, String type, String... params) throws Exception {
		Program program = program(type, params);
		assertEquals(Program.FAILED, program.getExecutionState());
		// The expected text may be any of the drained messages, not only the first.
		assertTrue(messages(program).contains(expected));
	}

	/** Runs a new program of a registered type with name and value pairs as its params. */
	private static Program program(String type, String... params) throws Exception {
		Program program = RuntimeEnv.getInstance().createProgram(type);
		Map<String, String> map = new HashMap<String, String>();
		// params alternate name and value; an odd count ends in ArrayIndexOutOfBoundsException.
		for (int x = 0; x < params.length; x += 2) {
			map.put(params[x], params[x + 1]);
		}
		// Relative file params resolve in the temporary folder, like those of the project's steps.
		program.configure(type, map, dir.getRoot());
		// Runs on the calling thread, so the state is final on return.
		program.run();
		return program;
	}

	private static String messages(Program program) {
		String messages = "";
		while (program.hasNextMessage()) {
			Message message = program.getNextMessage();
			// Drains the queue, so a second call returns an empty string.
			messages += " " + message.type + " " + message.text;
		}
		return messages.trim();
	}

	private List<String> run(String name) throws Exception {
		start(name);
		return await(name);
	}

	/** Starts the named node through the router. */
	private void start(String name) throws Exception {
		DefaultMutableTreeNode node = null;
		// Takes the first node named so in the depth-first enumeration of the open project.
		for (Enumeration<?> e = RuntimeEnv.getInstance().getProject().depthFirstEnumeration(); node == null;) {
			DefaultMutableTreeNode next = (DefaultMutableTreeNode) e.nextElement();
			node = next.toString().equals(name) ? next : null;
		}
		// runComponent takes the node name and its hash code, the id the tree gave it.
		router("runService", "runComponent", "[\"" + name + "\",\"" + node.hashCode() + "\"]");
	}

	/** Polls the run messages until the named node's result, for at most 30 s. */
	private List<String> await(String name) throws Exception {
		List<String> messages = new ArrayList<String>();
		// Stops once the last message is the node's own result, e.g. "Test case Server passed", or
		// after 150 tries of 200 ms.
		for (int tries = 0; tries < 150 && (messages.isEmpty()
				|| !messages.get(messages.size() - 1).matches(".* " + name + " (passed|failed)")); tries++) {
			Thread.sleep(200);
			for (JsonNode message : poll("getConsoleData", "consoledata")) {
				messages.add(message.get("text").asText());
			}
		}
		// Waits a second more so output written around the result can reach the detail poll.
		Thread.sleep(1000);
		return messages;
	}

	/** The new console entries of each step by step name, from the detaildata poll. */
	private Map<String, String> detail() throws Exception {
		Map<String, String> detail = new HashMap<String, String>();
		for (Iterator<Map.Entry<String, JsonNode>> steps = poll("getDetailData", "detaildata").fields(); steps.hasNext();) {
			Map.Entry<String, JsonNode> step = steps.next();
			String entries = "";
			for (JsonNode entry : step.getValue()) {
				entries += " " + entry.get("type").asText() + " " + entry.get("text").asText();
			}
			// Keys end in _ and a number that may be negative; stripping it leaves the step name.
			detail.put(step.getKey().replaceAll("_-?\\d+$", ""), entries.trim());
		}
		return detail;
	}

	private JsonNode router(String action, String method, String data) throws Exception {
		// Ext Direct RPC envelope with a fixed tid; the answer is an array whose first element's
		// result is returned.
		String request = "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":" + data
				+ ",\"type\":\"rpc\",\"tid\":1}";
		return new ObjectMapper().readTree(mvc.perform(post("/router").contentType(MediaType.APPLICATION_JSON)
				.content(request)).andReturn().getResponse().getContentAsString()).get(0).get("result");
	}

	private JsonNode poll(String method, String event) throws Exception {
		// path gives a missing node instead of null when data is absent, which iterates as empty.
		return new ObjectMapper().readTree(mvc.perform(get("/poll/consoleService/" + method + "/" + event))
				.andReturn().getResponse().getContentAsString()).path("data");
	}

	/** Starts the listener as web.xml does, with the sample home and a project of the test folder. */
	private static void startup(String project) throws Exception {
		MockServletContext servletContext = new MockServletContext();
		// properties names a file that turns on opening the last visited project and points at it.
		servletContext.addInitParameter("properties", writeProperties(project).getPath());
		servletContext.addInitParameter("appHome", ".");
		servletContext.addInitParameter("userHome", "home");
		// Runs the listener's startup directly; it opens the project only when that file exists,
		// as the first test checks.
		new OpensphereListener().contextInitialized(new ServletContextEvent(servletContext));
	}

	private static File writeProperties(String project) throws Exception {
		return write("opensphere.properties",
				"project.openlast=true\nproject.last.visited=" + new File(dir.getRoot(), project).getPath());
	}

	/**
	 * params alternate name and value, e.g. step("X", "P", "a", "1") gives <step name='X'
	 * program='P'><param name='a'>1</param></step>.
	 */
	private static String step(String name, String program, String... params) {
		String step = "<step name='" + name + "' program='" + program + "'>";
		for (int x = 0; x < params.length; x += 2) {
			step += "<param name='" + params[x] + "'>" + params[x + 1] + "</param>";
		}
		return step + "</step>";
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(dir.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port, which is released on return for the
		// caller to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
