/*
 * Runs real commands through CmdUtils on a Unix-like system. Quoted arguments must reach the
 * program unexpanded, with stdout and stderr collected into ProcessData. A run must end early at
 * its time limit, even after a prompt with no newline, and when another thread sets the exit flag.
 * Afterwards no test sleep process may remain.
 */
package com.ellerel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CmdUtilsTest {

	@Test
	void runsQuotedCommandAndCollectsOutput() {
		// No shell expands $ or backquotes: the quoted name reaches the program as it is.
		ProcessData procData = new ProcessData(10);
		// The expected output shows that -x"y z" becomes the single argument "-xy z" and that
		// spaces inside quotes are kept.
		procData.setCmd("\"/bin/echo\" \"two  spaces $HOME `id`\" -x\"y z\"");
		CmdUtils.cmd(procData);
		assertEquals("two  spaces $HOME `id` -xy z", procData.getStdOut());

		procData.setCmd("\"/bin/ls\" \"/no such $dir\"");
		CmdUtils.cmd(procData);
		assertTrue(procData.getStdErr().contains("/no such $dir"), procData.getStdErr());
	}

	@Test
	void stopsCommandOnTimeoutAndOnExit() throws Exception {
		long start = System.nanoTime();
		// A 1-second limit must end the run well under 4 seconds, long before the 7.25-second
		// sleep ends.
		CmdUtils.cmd("sleep 7.25", 1);
		assertTrue(System.nanoTime() - start < 4_000_000_000L);

		// A prompt without a newline is collected and does not hold the run past its time limit.
		ProcessData prompt = new ProcessData(1);
		prompt.setCmd("\"/bin/sh\" -c \"printf 'Overwrite? [y/N] '; exec sleep 7.75\"");
		start = System.nanoTime();
		CmdUtils.cmd(prompt);
		assertTrue(System.nanoTime() - start < 4_000_000_000L);
		// The expected value has no trailing space, so the collected output is compared after
		// trimming.
		assertEquals("Overwrite? [y/N]", prompt.getStdOut());

		ProcessData procData = new ProcessData(30);
		procData.setCmd("sleep 7.5");
		Thread closer = new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The limit is 30 seconds, so only this exit flag, set after 300 ms, can end the run
			// within 4 seconds.
			procData.setExit(true);
		});
		start = System.nanoTime();
		closer.start();
		CmdUtils.cmd(procData);
		assertTrue(System.nanoTime() - start < 4_000_000_000L);

		// The pause gives the stopped processes time to vanish; the three distinct durations tell
		// them apart from unrelated sleeps.
		Thread.sleep(300);
		assertFalse(ProcessHandle.allProcesses().anyMatch(proc -> proc.info().commandLine()
				.map(line -> line.contains("sleep 7.25") || line.contains("sleep 7.5") || line.contains("sleep 7.75")).orElse(false)));
	}
}
