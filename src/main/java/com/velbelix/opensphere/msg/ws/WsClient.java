package com.velbelix.opensphere.msg.ws;

import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.notice.Message;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Posts the request file as text/xml to url, reports the status and the body and saves the body to
 * response; passes on a 2xx status.
 */
public class WsClient extends Program {

	@Override
	protected boolean execute() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(parameters.get("url")).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/xml");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(Files.readAllBytes(file("request").toPath()));
		}
		int status = con.getResponseCode();
		boolean passed = status / 100 == 2;
		report("HTTP status " + status, passed ? Message.INFO : Message.ERROR);
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		String body = in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		report(body, Message.INFO);
		save("response", body);
		return passed;
	}
}
