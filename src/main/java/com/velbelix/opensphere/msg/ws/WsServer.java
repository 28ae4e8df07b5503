/*
 * Serves one canned HTTP answer and waits for it to be fetched. execute() reads the response file
 * and starts a server whose root handler records the request and answers with that file. It then
 * blocks on a one-count latch that the handler releases. Once the wait ends by answer, timeout or
 * interruption, the server is stopped so the port is free again.
 */
package com.velbelix.opensphere.msg.ws;

import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.notice.Message;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Listens on port, answers the first request with the response file, reports and saves to request
 * what it received, then stops; fails when no request comes within timeout ms.
 */
public class WsServer extends Program {

	@Override
	protected boolean execute() throws Exception {
		byte[] response = Files.readAllBytes(file("response").toPath());
		// Timeout in ms, 60000 when unset; a non-numeric value throws, which run() turns into the
		// failed state.
		long timeout = Long.parseLong(parameters.getOrDefault("timeout", "60000"));
		CountDownLatch answered = new CountDownLatch(1);
		// A missing port makes parseInt throw; backlog 0 leaves the queue length to the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(parameters.get("port"))), 0);
		server.createContext("/", exchange -> {
			String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
			report("received " + exchange.getRequestMethod() + " " + exchange.getRequestURI(), Message.INFO);
			report(body, Message.INFO);
			save("request", body);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, response.length);
			exchange.getResponseBody().write(response);
			exchange.close();
			// Counted down only after the body is written and the exchange closed, so the wait
			// ends once the client has its answer.
			answered.countDown();
		});
		server.start();
		report("listening on port " + parameters.get("port"), Message.INFO);
		try {
			if (answered.await(timeout, TimeUnit.MILLISECONDS)) {
				return true;
			}
			report("no request within " + timeout + " ms", Message.ERROR);
			return false;
		} finally {
			server.stop(0);
		}
	}
}
