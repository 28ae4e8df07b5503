package com.velbelix.opensphere.notice;

/**
 * A message of a run or a program, with its type INFO or ERROR.
 */
public class Message {

	public static final String INFO = "INFO";
	public static final String ERROR = "ERROR";

	public final String text;
	public final String type;

	public Message(String text, String type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}
}
