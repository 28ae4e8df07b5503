package com.velbelix.opensphere.msg.ws.jms;

import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.notice.Message;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Sends the request file as a text message to queue on brokerUrl with a temporary reply queue,
 * waits timeout ms for the reply, reports it and saves it to response; fails without a reply.
 */
public class WsClientOverJms extends Program {

	@Override
	protected boolean execute() throws Exception {
		long timeout = Long.parseLong(parameters.getOrDefault("timeout", "60000"));
		Connection con = new ActiveMQConnectionFactory(parameters.get("brokerUrl")).createConnection();
		try {
			con.start();
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue replyTo = session.createTemporaryQueue();
			TextMessage request = session.createTextMessage(read("request"));
			request.setJMSReplyTo(replyTo);
			session.createProducer(session.createQueue(parameters.get("queue"))).send(request);
			report("sent to queue " + parameters.get("queue"), Message.INFO);
			javax.jms.Message reply = session.createConsumer(replyTo).receive(timeout);
			if (!(reply instanceof TextMessage)) {
				report("no reply within " + timeout + " ms", Message.ERROR);
				return false;
			}
			String text = ((TextMessage) reply).getText();
			report(text, Message.INFO);
			save("response", text);
			return true;
		} finally {
			con.close();
		}
	}
}
