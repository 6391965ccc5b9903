package com.ellerel.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null-safe helpers for the worker threads.
 */
public final class ThreadUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(ThreadUtils.class);
	
	private ThreadUtils(){}
	
	public static boolean threadAlive(Thread thread) {
		return thread != null && thread.isAlive();
	}
	
	/**
	 * Interrupts the thread and returns at once.
	 */
	public static void closeThread(Thread thread) {
		if(thread != null) {
			thread.interrupt();
		}
	}
	
	/**
	 * Interrupts the thread and waits up to waitMs for it to end.
	 */
	public static void closeThread(Thread thread, long waitMs) {
		closeThread(thread);
		if(thread != null) {
			try {
				thread.join(waitMs);
			} catch (InterruptedException e) {
				LOG.error("Failed to wait thread end:{}", thread.getName(), e);
				Thread.currentThread().interrupt();
			}
		}
	}
	
}
