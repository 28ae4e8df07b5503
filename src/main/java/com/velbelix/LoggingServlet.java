package com.velbelix;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds one in-memory log shared by all requests. GET returns the whole log and POST appends to
 * it.
 */
public class LoggingServlet extends HttpServlet{
	
	private final static StringBuffer log = new StringBuffer();
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		PrintWriter pw = resp.getWriter();
		pw.print(log.toString());
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String val = req.getParameter("logValue");
		// Blank or whitespace-only values are ignored. Each entry ends with "<br/>" so entries
		// display one per line.
		if(val != null && val.trim().length() > 0){
			log.append(escapeHtml(val) + "<br/>");
		}
	}
	
	// The log is served as HTML, so logged values must not carry markup.
	private static String escapeHtml(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			// '&' is escaped too, so entity text in a value shows literally; for example "&lt;" is
			// stored as "&amp;lt;".
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
