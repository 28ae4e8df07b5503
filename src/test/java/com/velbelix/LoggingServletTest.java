/*
 * Drives the logging servlet through mock requests: a POST appends its logValue parameter and a
 * GET returns the whole log. The test checks HTML escaping, that a blank value is dropped, and
 * that posts from two threads at once lose no entry.
 */
package com.velbelix;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoggingServletTest {

	@Test
	public void postAppendsEscapedValuesSkipsBlankOnesAndGetReturnsTheLog() throws Exception {
		LoggingServlet servlet = new LoggingServlet();
		for (String value : new String[] { "<b>'a' & \"b\"</b>", " ", "next" }) {
			post(servlet, value);
		}
		// Five characters become entities and each kept value ends in <br/>; the single space adds
		// nothing.
		String log = "&lt;b&gt;&#39;a&#39; &amp; &quot;b&quot;&lt;/b&gt;<br/>next<br/>";
		assertEquals(log, get(servlet));
		Callable<Object> posts = () -> {
			for (int x = 0; x < 20000; x++) {
				post(servlet, "x");
			}
			return null;
		};
		for (Future<Object> done : Executors.newFixedThreadPool(2).invokeAll(Arrays.asList(posts, posts))) {
			done.get();
		}
		// Two tasks of 20000 posts each must grow the log by exactly 40000 times the six
		// characters of x<br/>, so any lost append changes the length.
		assertEquals(log.length() + 40000 * "x<br/>".length(), get(servlet).length());
	}

	private static void post(LoggingServlet servlet, String value) throws Exception {
		MockHttpServletRequest post = new MockHttpServletRequest("POST", "/log");
		post.addParameter("logValue", value);
		servlet.service(post, new MockHttpServletResponse());
	}

	private static String get(LoggingServlet servlet) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", "/log"), response);
		return response.getContentAsString();
	}
}
