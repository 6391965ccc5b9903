package com.ellerel.utils;

/**
 * One command run by CmdUtils: the command line, its time limit, its state and its output.
 */
public final class ProcessData {
	
	private static final long DEFAULT_WAIT_SEC = 60;
	
	private String cmd = "";
	private long maxWaitSec;
	private volatile boolean running;
	/**
	 * Set from another thread to stop a running command.
	 */
	private volatile boolean exit;
	private String stdOut = "";
	private String stdErr = "";
	
	public ProcessData() {
		this(DEFAULT_WAIT_SEC);
	}
	
	public ProcessData(long maxWaitSec) {
		this.maxWaitSec = maxWaitSec;
	}
	
	public String getCmd() {
		return cmd;
	}
	
	public void setCmd(String cmd) {
		this.cmd = Common.getString(cmd);
	}
	
	public long getMaxWaitSec() {
		return maxWaitSec;
	}
	
	public void setMaxWaitSec(long maxWaitSec) {
		this.maxWaitSec = maxWaitSec;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public boolean isExit() {
		return exit;
	}
	
	public void setExit(boolean exit) {
		this.exit = exit;
	}
	
	public String getStdOut() {
		return stdOut;
	}
	
	public void setStdOut(String stdOut) {
		this.stdOut = Common.getString(stdOut);
	}
	
	public String getStdErr() {
		return stdErr;
	}
	
	public void setStdErr(String stdErr) {
		this.stdErr = Common.getString(stdErr);
	}
	
	/**
	 * Clears the output and the flags of the last run; the command and its time limit stay.
	 */
	public void reset() {
		this.running = false;
		this.exit = false;
		this.stdOut = "";
		this.stdErr = "";
	}
	
	public String toOutErr() {
		return "{stdOut=" + stdOut + ", stdErr=" + stdErr + '}';
	}
	
	@Override
	public String toString() {
		return "{cmd=" + cmd + ", maxWaitSec=" + maxWaitSec + ", running=" + running + ", exit=" + exit
				+ ", stdOut=" + stdOut + ", stdErr=" + stdErr + '}';
	}
}
