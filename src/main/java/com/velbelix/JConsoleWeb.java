/*
 * Runs a program or an external process for one executable step and collects its output as
 * timestamped ConsoleDto entries in a list instead of showing them in a window.
 * ConsoleService.getDetailData reads that list by polling. startThread runs a Program on a worker
 * plus a plain thread. startProcess starts a ProcessThread, waits, and then either records why the
 * process is missing or starts two stream readers and a monitor. The stream readers, the monitor
 * and println all add to the same synchronized list from their own threads, so the list is the
 * only state the poller needs.
 */
package com.velbelix;

import com.velbelix.opensphere.ExecutableNode;
import com.velbelix.opensphere.ProcessThread;
import com.velbelix.opensphere.Program;
import com.velbelix.opensphere.notice.JConsole;
import com.velbelix.opensphere.notice.Message;
import com.velbelix.service.ConsoleDto;
import com.velbelix.service.ConsoleService;
import com.velbelix.swing.process.SwingWorker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JConsoleWeb extends JConsole {
	
    private Logger log = Logger.getLogger(JConsoleWeb.class.getName());
	
	private SwingWorker worker;
	/**
	 * Each add from any thread is atomic because of synchronizedList, but iterating the list is
	 * only consistent while holding its lock, which is how getDetailData copies and clears it.
	 */
	private List<ConsoleDto> messages = Collections.synchronizedList(new LinkedList<ConsoleDto>());
	
	public JConsoleWeb(ExecutableNode exeNode, boolean appendNewLines) {
		super(exeNode, appendNewLines);
	}

    /**
     * Sets the program first because monitorProgram reads the inherited program field. Then it
     * starts one worker for the chosen mode and, in both modes, a separate thread that runs the
     * program as a Runnable.
     */
    public void startThread(Program program) {
        log.fine("startThread program = " + program.getName() + " (" + program.getClass().getName() + ")");
        
        // Set the program handled by this console.
        setProgram(program);
        try {
            if (program.isConsoleSupported()) {
                log.fine("  program supports console");
                program.setConsole(this);
                // When the program accepts this console, the worker calls run() directly and the
                // program writes through the console itself, so no message polling is set up.
                worker = new SwingWorker() {
                    public Object construct() {
                        JConsoleWeb.this.program.run();
                        return JConsoleWeb.this.program;
                    }
                };
                worker.start();
            } else {
                log.fine("  program does not support console");
                // Otherwise the worker polls the program every 250 ms, moving its queued messages
                // into the list.
                worker = new SwingWorker() {
                    public Object construct() {
                        return monitorProgram(250);
                    }

                    public void finished() {
                        log.fine("Program finished");
                    }
                };
                worker.start();
            }

            // Program thread 
            programThread = new Thread(program);
            programThread.start();
        } catch (Throwable t) { // Catch all
            log.log(Level.SEVERE, "start program thread", t);
        }
    }
    
    /**
     * Adds two INFO entries (start notice and full command), then gives the ProcessThread 500 ms
     * to create its Process before inspecting it.
     */
    public void startProcess(ProcessThread processThread)  {
    	try {
    		programThread = processThread;
            programThread.start();

            messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), "process starts...", "INFO"));
            messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), "command: " + processThread.getFullCommand(), "INFO"));
            
            // Wait 500ms for process to start.
            Thread.sleep(500);

            Process proc = processThread.getProcess();
            // A null Process after the wait is treated as a failed start. The exception, if any,
            // is recorded and then the termination line is added; no readers or monitor are
            // started in this case.
            if (proc == null) {
                Exception exProcess = processThread.getProcessException();
                if (exProcess != null) {
                    // An exception without a message would give a null text, so its full stack
                    // trace is stored instead.
                    if (exProcess.getMessage() == null) {
                        StringWriter sw = new StringWriter();
                        exProcess.printStackTrace(new PrintWriter(sw));
                        messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), sw.toString(), "ERROR"));
                    } else {
                        messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), exProcess.getMessage(), "ERROR"));
                    }
                }
                
                messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), "...process terminated", "INFO"));
            } else {
                // stderr lines are tagged ERROR and stdout lines INFO. Each stream gets its own
                // worker because reading both at once keeps either pipe from filling up and
                // stalling the process.
                StreamHandler err = new StreamHandler(new BufferedInputStream(proc.getErrorStream()), "ERROR");
                StreamHandler out = new StreamHandler(new BufferedInputStream(proc.getInputStream()), "INFO");
                err.start();
                out.start();
                

                // The monitor takes its non-Java branch only when the inherited program field is
                // null. In that case it waits for the process thread to end and then reports the
                // exit status.
                worker = new SwingWorker() {
                    public Object construct() {
                        return monitorProgram(250);
                    }

                    public void finished() {
                        log.fine("process terminated");
                    }
                };
                worker.start();
            }
        } catch (Throwable t) { // Catch all
        	// Same fallback as above: a throwable without a message is recorded as its stack trace
        	// text.
        	if(t.getMessage() == null){
        		StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
        		messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), sw.toString(), "ERROR"));
        	}else
        		messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), t.getMessage(), "ERROR"));
        }	
    }
    
    /**
     * The timestamp is taken when this is called, not when the text was produced.
     */
    public void println(String text, String type){
    	messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), text, type));
    }
    
    /**
     * Always returns null; its result is the entries it adds. If program is null, it polls thread
     * liveness every interval and then reports the process result. Otherwise it drains program
     * messages each pass. For example, with an interval of 250 and a process that lives 1 s past
     * the initial 500 ms wait, about four sleeps pass before the result is recorded.
     */
    private Object monitorProgram(int interval) {
    	log.info("monitorProgram");
        // Give the program time to start before checking to see if it has
        // finished.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        if (program == null) {
            // A non-java executable was executed, nothing to monitor as far as
            // messages are concerned.
            while (programThread != null && programThread.isAlive()) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                	log.log(Level.SEVERE, "  monitoring process", e);
                }
            }
            if (programThread instanceof ProcessThread) {
                ProcessThread processThread = (ProcessThread) programThread;
                Exception exProcess = processThread.getProcessException();
                if (exProcess != null) {
                    messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), exProcess.getMessage(), "ERROR"));
                } else {
                    // A recorded process exception wins over the return code. Otherwise the code
                    // is reported as INFO or ERROR depending on isSuccessfulReturnCode.
                    if (processThread.isSuccessfulReturnCode()) {
                        messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), "return code: " + processThread.getReturnCode(), "INFO"));
                    } else {
                        messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), "non successful return code: " + processThread.getReturnCode(), "ERROR"));
                    }
                }
            }
            
            messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), "...process terminated", "INFO"));
        } else {
            int exeStatus = program.getExecutionState();
            // The "|| hasNextMessage()" part keeps the loop draining messages that are still
            // queued after the thread has ended.
            while ((programThread != null && programThread.isAlive())  || program.hasNextMessage()) {
                try {
                    Thread.sleep(interval);
                    // The icon is refreshed only when the execution state differs from the last
                    // one seen, not on every pass.
                    if (exeStatus != program.getExecutionState()) {
                        exeStatus = program.getExecutionState();
                        setFrameIcon(program.getIcon());
                    }
                    while (program != null && program.hasNextMessage()) {
                        Message msg = program.getNextMessage();
                        messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), msg.text, msg.type));
                    }
                } catch (InterruptedException e) {
                    log.log(Level.SEVERE, "  monitoring program thread", e);
                }
            }
        }

        return null;
    }
    
    /**
     * This class is used to handle input/error streams from process within the
     * console.
     */
    private class StreamHandler extends SwingWorker {
        InputStream is;
        String type;
        OutputStream os;

        StreamHandler(InputStream is, String type) {
            this(is, type, null);
        }

        /**
         * The redirect is optional; when it is given, each line read is also written to it.
         */
        StreamHandler(InputStream is, String type, OutputStream redirect) {
            this.is = is;
            this.type = type;
            os = redirect;
        }

        /**
         * Blocks on readLine until the process closes the stream, adding one entry per line with
         * this handler's type. It always returns true; a read failure is logged and ends the loop
         * early.
         */
        public Object construct() {
            try {
                PrintWriter pw = null;
                if (os != null) {
                    pw = new PrintWriter(os);
                }

                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    if (pw != null) {
                        pw.println(line);
                    }
                    messages.add(new ConsoleDto(ConsoleService.sdf.format(new Date()), line, type));
                }
                // The PrintWriter is built without auto-flush, so lines reach the redirect only
                // here.
                if (pw != null) {
                    pw.flush();
                }
                br.close();
            } catch (Exception ioe) {
                log.log(Level.SEVERE, "reading input stream", ioe);
            }
            return true;
        }

        public void finished() {
        	log.fine("StreamHandler finished");
        }
    }
    
    /**
     * Returns the live, synchronized list, so a caller that clears it removes the entries from this
     * console; copy and clear it while holding its lock.
     */
    public List<ConsoleDto> getMessages(){
    	return messages;
    }
}
