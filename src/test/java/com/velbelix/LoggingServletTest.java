package com.velbelix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoggingServletTest {

	@Test
	public void postAppendsEscapedValuesSkipsBlankOnesAndGetReturnsTheLog() throws Exception {
		LoggingServlet servlet = new LoggingServlet();
		for (String value : new String[] { "<b>'a' & \"b\"</b>", " ", "next" }) {
			MockHttpServletRequest post = new MockHttpServletRequest("POST", "/log");
			post.addParameter("logValue", value);
			servlet.service(post, new MockHttpServletResponse());
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", "/log"), response);
		assertEquals("&lt;b&gt;&#39;a&#39; &amp; &quot;b&quot;&lt;/b&gt;<br/>next<br/>", response.getContentAsString());
	}
}
