/*
 * Serves two Ext Direct poll events that hand new console output to the browser. "consoledata"
 * drains the message table model of the run service's shared message pane. "detaildata" drains
 * every registered JConsoleWeb list, keyed the same way RunService stores them. Both copy and
 * clear under a lock, so each entry is returned once.
 */
package com.velbelix.service;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;

import com.velbelix.JConsoleWeb;
import com.velbelix.opensphere.notice.Message;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConsoleService {
	
	/**
	 * "SS" gives milliseconds at least two digits wide: 5 ms prints as "05", 123 ms as "123". The
	 * consoles' threads share it, so it formats one date at a time.
	 */
	public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS") {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	@Autowired
	RunService runService;
	
	@ExtDirectMethod(value = ExtDirectMethodType.POLL, event = "consoledata")
	public List<ConsoleDto> getConsoleData() throws IOException {
		
		// Column 1 of each row holds the Message. Every entry gets the poll time as its timestamp,
		// not the time the message was produced.
		TableModel model = runService.getMpTestRun().getMessageTableModel();
		ImmutableList.Builder<ConsoleDto> builder = new ImmutableList.Builder<ConsoleDto>();
		// JMessagePane.addMessage locks the model too, so no message is added between copy and clear.
		synchronized (model) {
            if(model.getRowCount() > 0){
                for(int x=0;x<model.getRowCount();x++){
                    Message m = (Message)model.getValueAt(x, 1);
                    builder.add(new ConsoleDto(sdf.format(new Date()), m.getText(), m.getType()));
                }
                System.out.println(builder);
                // Clearing inside the same lock as the copy is what keeps an entry from being
                // returned twice or lost.
                runService.getMpTestRun().clearDisplay();
            }
		}
		ImmutableList<ConsoleDto> list = builder.build();
		// Returns null rather than an empty list when nothing was pending.
		return list.size() > 0 ? list : null;
	}
	
	@ExtDirectMethod(value = ExtDirectMethodType.POLL, event = "detaildata")
	public Map<String, List<ConsoleDto>> getDetailData() throws IOException {
		
		HashMap<String, List<ConsoleDto>> ret = new HashMap<String, List<ConsoleDto>>();
		Map<String, JConsoleWeb> webConsoles = runService.getWebConsoles();
		if(webConsoles != null){
			for(String key : webConsoles.keySet()){
				JConsoleWeb jc = webConsoles.get(key);
				// The size check outside the lock is only a shortcut; the copy and clear happen
				// together inside the lock.
				if(jc != null && jc.getMessages() != null && jc.getMessages().size() > 0){
					synchronized (jc.getMessages()) {
						// An immutable copy is taken because the live list is cleared right after.
						ret.put(key, new ImmutableList.Builder<ConsoleDto>().addAll(jc.getMessages()).build());
						jc.getMessages().clear();
					}
				}
			}

		}
		// An empty map is returned when no console has new entries.
		return ret;
	}

}
