package com.velbelix.service;

/**
 * One timestamped console or run message, sent to the client as JSON through its public fields.
 */
public class ConsoleDto {

	public String time;
	public String text;
	public String type;

	public ConsoleDto(String time, String text, String type) {
		this.time = time;
		this.text = text;
		this.type = type;
	}
}
