/*
 * Runs an external command with a time limit and collects its standard output and error as text.
 * Both cmd overloads hand a ProcessData to runCmd. runCmd starts the process through getProcess
 * and polls both streams without blocking until one of three things happens: the process ends, the
 * ProcessData reports exit, or the wait runs out. It then destroys the process. Through either cmd
 * overload, the running flag is set true once the readers are open and reset to false afterwards,
 * even when the process fails to start.
 */
package com.ellerel.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CmdUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(CmdUtils.class);
	
	private CmdUtils(){}
	
	/**
	 * Runs the command and discards the collected output, so only the command's own effects and
	 * the log remain.
	 */
	public static void cmd(final String cmdInput, final long maxWaitSec) {
		ProcessData procData = new ProcessData(maxWaitSec);
		try {
			procData.setCmd(cmdInput);
			runCmd(procData);
		} catch (IOException e) {
			LOG.error("Failed to run command:{} and wait:{}",cmdInput, maxWaitSec, e);
			// getProcess runs before runCmd's try block, so when the start fails, that finally
			// never runs; the flag is reset here instead.
			procData.setRunning(false);
		}
	}
	
	/**
	 * A null argument does nothing; otherwise the trimmed stdout and stderr from runCmd are
	 * written back into the same object.
	 */
	public static void cmd(ProcessData procData) {
		if(procData != null) {
			try {
				List<String> result = runCmd(procData);
				procData.setStdOut(result.get(0));
				procData.setStdErr(result.get(1));
			} catch (IOException e) {
				LOG.error("Failed to run:{}", procData, e);
				procData.setRunning(false);
			}
		}
	}
	
	/**
	 * Commands are built as one string with quoted paths. Outside Windows the string is split into
	 * arguments here and run without a shell, so every path reaches the program as it is.
	 */
	private static Process getProcess(final String cmd) throws IOException {
		if (System.getProperty("os.name").contains("Win")) {
			return Runtime.getRuntime().exec(cmd);
		}
		return Runtime.getRuntime().exec(splitCmd(cmd));
	}

	/**
	 * Splits at spaces outside double quotes and drops the quotes: {@code -o"/a b"} gives
	 * {@code -o/a b}.
	 */
	private static String[] splitCmd(final String cmd) {
		List<String> args = new ArrayList<>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false;
		boolean inArg = false;
		for (char c : cmd.toCharArray()) {
			// A quote sets inArg, so a pair of quotes on its own still yields an empty argument,
			// while runs of unquoted spaces add none.
			if (c == '"') {
				quoted = !quoted;
				inArg = true;
			} else if (c != ' ' || quoted) {
				arg.append(c);
				inArg = true;
			} else if (inArg) {
				args.add(arg.toString());
				arg.setLength(0);
				inArg = false;
			}
		}
		if (inArg) {
			args.add(arg.toString());
		}
		return args.toArray(new String[0]);
	}

	public static List<String> runCmd(ProcessData procData) throws IOException {
		LOG.trace("Try run:{}", procData);
		StringBuilder stdOut = new StringBuilder();
		StringBuilder stdErr = new StringBuilder();
		Process proc = getProcess(procData.getCmd());
		try (InputStreamReader inputReader = new InputStreamReader(proc.getInputStream(),
				Charset.defaultCharset());
				InputStreamReader errorReader = new InputStreamReader(proc.getErrorStream(),
						Charset.defaultCharset());
				BufferedReader stdInputReader = new BufferedReader(inputReader);
				BufferedReader stdErrReader = new BufferedReader(errorReader)) {
			procData.setRunning(true);
			long startTime = System.nanoTime();
			long waitTime = procData.getMaxWaitSec();
			// rem is the time left in nanoseconds. With maxWaitSec 2 it starts at 2,000,000,000
			// and each pass sleeps at most 100 ms, so a process that keeps running is polled about
			// 20 times. With maxWaitSec 0 the body still runs once, without sleeping.
			long rem = TimeUnit.SECONDS.toNanos(waitTime);
			do {
				readStdOut(stdInputReader, stdOut);
				readStdErr(stdErrReader, stdErr);
				if(procData.isExit()  || checkProcExit(proc, rem)) {
					break;
				}
				rem = TimeUnit.SECONDS.toNanos(waitTime) - (System.nanoTime() - startTime);
			} while (rem > 0);
			// A process may write its last output and exit between the reads and the check above.
			readStdOut(stdInputReader, stdOut);
			readStdErr(stdErrReader, stdErr);
		} finally {
			// The process is destroyed even if it is still running, so reaching the time limit
			// ends the command.
			closeProcess(proc);
			procData.setRunning(false);
		}
		// Index 0 is stdout and index 1 is stderr; cmd(ProcessData) reads them in that order.
		List<String> result = Arrays.asList(stdOut.toString().trim(), stdErr.toString().trim());
		LOG.trace("Cmd result: {}", result);
		return result;
	}

	private static void readStdOut(BufferedReader stdInputReader, StringBuilder stdOut) throws IOException {
		// ready() only reports input that can be read without blocking, so this drains what is
		// there one char at a time and never waits for more.
		while (stdInputReader.ready()) {
			stdOut.append((char) stdInputReader.read());
		}
	}

	private static void readStdErr(BufferedReader stdErrReader, StringBuilder stdErr) throws IOException {
		while (stdErrReader.ready()) {
			stdErr.append((char) stdErrReader.read());
		}
	}

	private static void closeProcess(Process proc) {
		if (proc != null) {
			proc.destroy();
		}
	}

	private static boolean checkProcExit(Process proc, long rem) {
		boolean alive = proc.isAlive();
		if (alive && rem > 0) {
			try {
				// The extra millisecond keeps a sub-millisecond remainder from becoming a zero
				// sleep, and 100 ms caps each poll. After an interrupt, the restored flag makes
				// later sleeps throw at once, so polling continues without pauses until the
				// deadline.
				Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
			} catch (InterruptedException e) {
				LOG.error("Failed to wait proc exit", e);
				Thread.currentThread().interrupt();
			}
		}
		return !(alive);
	}
	
}
