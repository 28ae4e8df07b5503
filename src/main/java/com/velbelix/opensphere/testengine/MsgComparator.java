/*
 * Compares two UTF-8 text files, each read whole, line by line, and passes when every line
 * matches; the first difference is reported as ERROR and ends the check.
 */
package com.velbelix.opensphere.testengine;

import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.notice.Message;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;

/**
 * Compares the files expected and actual line by line; passes when they are equal.
 */
public class MsgComparator extends Program {

	@Override
	protected boolean execute() throws Exception {
		List<String> expected = Files.readAllLines(file("expected").toPath(), StandardCharsets.UTF_8);
		List<String> actual = Files.readAllLines(file("actual").toPath(), StandardCharsets.UTF_8);
		for (int x = 0; x < Math.max(expected.size(), actual.size()); x++) {
			String want = x < expected.size() ? expected.get(x) : null;
			String got = x < actual.size() ? actual.get(x) : null;
			if (!Objects.equals(want, got)) {
				report("line " + (x + 1) + " differs: expected " + want + ", actual " + got, Message.ERROR);
				return false;
			}
		}
		report("files are equal", Message.INFO);
		return true;
	}
}
