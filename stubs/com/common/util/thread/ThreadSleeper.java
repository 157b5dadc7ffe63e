// Stand-in for the outside ThreadSleeper utility: Thread.sleep with the interruption swallowed.
package com.common.util.thread;

public class ThreadSleeper {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
