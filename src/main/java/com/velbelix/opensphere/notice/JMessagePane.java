package com.velbelix.opensphere.notice;

import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Pane that lists the messages of test runs in a table: column 0 holds the time, column 1 the
 * Message.
 */
public class JMessagePane extends JScrollPane {

	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Time", "Message" }, 0);

	public JMessagePane() {
		setViewportView(new JTable(model));
	}

	public TableModel getMessageTableModel() {
		return model;
	}

	/** Removes all messages. */
	public void clearDisplay() {
		model.setRowCount(0);
	}

	/** Appends a message of the given type, holding the model's lock as readers that clear it do. */
	public void addMessage(String text, String type) {
		synchronized (model) {
			model.addRow(new Object[] { new Date(), new Message(text, type) });
		}
	}
}
